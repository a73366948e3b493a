package com.quavivia.sstpserver

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManagerFactory

/**
 * Whole sessions through SocketSstpServer.listenOnce on loopback, driven by a small SSTP client.
 */
class SocketSstpServerTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val executor = Executors.newCachedThreadPool()
    /**
     * Shared by every server this test class starts, which is what lets the first test see the
     * second session take the next address.
     */
    private val allocator = Ipv4AddressAllocator("127.0.0.10", "127.0.0.11")

    @After
    fun tearDown() {
        // Interrupts server threads that are still waiting so one test's sessions do not outlive
        // it.
        executor.shutdownNow()
    }

    @Test
    fun msChapV2SessionGetsItsOwnAddressAndRelaysIcmpUdpAndTcp() {
        val (port, result) = serveOnce(PppAuthProtocol.MS_CHAP_V2)
        SstpClient(connect(port)).use { client ->
            client.start(SstpClient.MS_CHAP_V2)
            assertEquals(PppConstants.CHAP_SUCCESS, client.chapLogin("CORP\\alice", "secret").first)
            val address = client.ipcp()
            assertEquals("127.0.0.10", address.hostAddress)

            // A second session at the same time gets the next address, by PAP.
            val (papPort, papResult) = serveOnce(PppAuthProtocol.PAP)
            SstpClient(connect(papPort)).use { pap ->
                pap.start(SstpClient.PAP)
                assertEquals(PppConstants.PAP_AUTHENTICATE_ACK, pap.papLogin("alice", "secret"))
                assertEquals("127.0.0.11", pap.ipcp().hostAddress)
                assertEquals(SstpConstants.MSG_CALL_DISCONNECT_ACK, pap.disconnect())
            }
            with(papResult.get(5, TimeUnit.SECONDS)) {
                assertEquals("disconnect", reason)
                assertEquals("alice", username)
                assertEquals("127.0.0.11", assignedIp)
            }

            client.exchangeIcmpUdpAndTcp(address)
            assertEquals(SstpConstants.MSG_CALL_DISCONNECT_ACK, client.disconnect())
        }
        with(result.get(5, TimeUnit.SECONDS)) {
            assertEquals("disconnect", reason)
            assertTrue(authenticated)
            assertEquals("CORP\\alice", username)
            assertEquals("127.0.0.10", assignedIp)
        }
        // Both leases went back when their sessions ended.
        assertEquals("127.0.0.10", allocator.acquire().address)
        assertEquals("127.0.0.11", allocator.acquire().address)
    }

    @Test
    fun refusedLoginsGetNoAddressAndEndOnAbortOrEof() {
        val (papPort, papResult) = serveOnce(PppAuthProtocol.PAP)
        SstpClient(connect(papPort)).use { client ->
            client.start(SstpClient.PAP)
            assertEquals(PppConstants.PAP_AUTHENTICATE_NAK, client.papLogin("alice", "wrong"))
            // The abort ends the session before any address is negotiated, so the result reports
            // reason abort.
            client.send(SstpControlPacket(SstpConstants.MSG_CALL_ABORT))
        }
        with(papResult.get(5, TimeUnit.SECONDS)) {
            assertEquals("abort", reason)
            assertFalse(authenticated)
            assertNull(username)
            assertNull(assignedIp)
        }

        val (chapPort, chapResult) = serveOnce(PppAuthProtocol.MS_CHAP_V2)
        SstpClient(connect(chapPort)).use { client ->
            client.start(SstpClient.MS_CHAP_V2)
            // bob is not in the authenticator's user map, so the server answers with the failure
            // message.
            val (code, message) = client.chapLogin("bob", "secret")
            assertEquals(PppConstants.CHAP_FAILURE, code)
            assertEquals("E=691 R=0 M=Authentication failed", message)
        }
        with(chapResult.get(5, TimeUnit.SECONDS)) {
            assertEquals("eof", reason)
            assertFalse(authenticated)
            // The name the peer sent is still reported.
            assertEquals("bob", username)
        }
    }

    @Test
    fun tlsRelayChannelNeedsTheRelayHostsCertificate() {
        // The temp file is deleted first so keytool creates a fresh keystore at that path.
        val store = File.createTempFile("relay", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "relay", "-keyalg", "EC",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit",
        ).inheritIO().start()
        assertEquals(0, keytool.waitFor())
        val password = "changeit".toCharArray()
        // The same keystore serves as key source and trust store, so the client trusts exactly
        // this self-signed certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
                null,
            )
        }
        tls.serverSocketFactory.createServerSocket(0, 2, loopback).use { relay ->
            val hello = executor.submit<String> {
                relay.accept().use { socket ->
                    val input = socket.getInputStream()
                    // Reads an 8-byte header, then as many bytes as u16be(6) of that header gives,
                    // and decodes them as the hello text.
                    String(input.readExactly(input.readExactly(8).u16be(6)))
                }
            }
            val session = RelaySstpSessionOpen("s1", "", "g1", "", "localhost", relay.localPort, "token")
            RelaySstpDataChannel.connect(session, sslSocketFactory = tls.socketFactory).close()
            assertTrue(hello.get(5, TimeUnit.SECONDS).contains("\"one_time_token\":\"token\""))

            // The same trusted certificate does not name 127.0.0.1, so no hello goes there.
            executor.submit { runCatching { relay.accept().use { it.getInputStream().read() } } }
            assertThrows(SSLHandshakeException::class.java) {
                RelaySstpDataChannel.connect(session.copy(middleDataHost = "127.0.0.1"), sslSocketFactory = tls.socketFactory)
            }
        }
    }

    private fun serveOnce(auth: PppAuthProtocol): Pair<Int, Future<SstpSessionResult>> {
        // Finds a free port by binding port 0 and closing it; listenOnce binds it again later on
        // the executor thread.
        val port = ServerSocket(0, 1, loopback).use { it.localPort }
        val server = SocketSstpServer(
            SstpServerConfig(PppSessionConfig(authProtocol = auth), allocator),
            StaticUserPppAuthenticator(mapOf("alice" to "secret")),
            UserspacePacketGateway(),
        )
        return port to executor.submit<SstpSessionResult> { server.listenOnce(port, loopback) }
    }

    private fun connect(port: Int): Socket {
        // Up to 100 tries 20 ms apart, about two seconds, while the server thread gets to its
        // listen call.
        repeat(100) {
            try {
                return Socket(loopback, port).apply { soTimeout = 5_000 }
            } catch (_: java.net.ConnectException) {
                Thread.sleep(20)
            }
        }
        error("SSTP server did not listen on $port")
    }
}

/**
 * The client side of SSTP and PPP, just enough to log in and pass IPv4 packets.
 */
internal class SstpClient(private val socket: Socket) : Closeable {
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()
    /**
     * PPP identifier for the next request; sendControl increments it unless the caller passes one,
     * as a CHAP response must.
     */
    private var identifier = 1
    /**
     * The magic number from the server's LCP request, kept so the later echo reply can be checked
     * against it.
     */
    private var serverMagic = ByteArray(0)

    fun send(packet: SstpPacket) {
        output.write(packet.toByteArray())
        output.flush()
    }

    fun sendControl(protocol: Int, code: Int, data: ByteArray = ByteArray(0), id: Int = identifier++) =
        send(SstpPacketCodec.data(PppFrame(protocol, PppControlPacket(code, id, data).toByteArray())))

    fun sendIp(packet: Ipv4Packet) = send(SstpPacketCodec.data(PppFrame(PppConstants.PROTOCOL_IP, packet.toByteArray())))

    private fun frame(protocol: Int): ByteArray {
        // Expects the next SSTP packet to be a data packet; a control packet here fails the cast
        // and the test.
        val frame = PppFrameCodec.decodePayload((SstpPacketCodec.read(input) as SstpDataPacket).payload)
        assertEquals(protocol, frame.protocol)
        return frame.payload
    }

    fun control(protocol: Int): PppControlPacket = PppControlPacket.parse(frame(protocol))!!

    fun readIp(): Ipv4Packet = Ipv4Packet.parse(frame(PppConstants.PROTOCOL_IP))!!

    fun readTcp(): TcpSegment {
        val packet = readIp()
        // A zero result over the pseudo-header and segment means the server's TCP checksum is
        // valid.
        assertEquals(0, Checksum.transport(packet.source, packet.destination, IpProtocol.TCP, packet.payload))
        return TcpSegment.parse(packet.payload)!!
    }

    /** HTTP switch, call connect and LCP both ways, the server asking for the given auth protocol. */
    fun start(expectedAuth: ByteArray) {
        output.write(
            ("SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1\r\n" +
                "Host: localhost\r\nContent-Length: 18446744073709551615\r\n\r\n").toByteArray(),
        )
        val head = StringBuilder()
        // Reads one byte at a time up to the blank line; check fails the test if the stream ends
        // first.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().also { check(it >= 0) }.toChar())
        assertTrue(head.toString(), head.startsWith("HTTP/1.1 200 OK\r\n"))
        assertTrue(head.contains("Content-Length: 18446744073709551615\r\n"))

        send(
            SstpControlPacket(
                SstpConstants.MSG_CALL_CONNECT_REQUEST,
                listOf(SstpAttribute(SstpConstants.ATTR_ENCAPSULATED_PROTOCOL_ID, byteArrayOf(0, 1))),
            ),
        )
        val ack = SstpPacketCodec.read(input) as SstpControlPacket
        assertEquals(SstpConstants.MSG_CALL_CONNECT_ACK, ack.messageType)
        // The server's ack must carry exactly one attribute, the crypto binding request.
        assertEquals(SstpConstants.ATTR_CRYPTO_BINDING_REQ, ack.attributes.single().id)

        // MS-SSTP: PPP runs right after the Call Connect Ack; Call Connected follows authentication.
        val serverRequest = control(PppConstants.PROTOCOL_LCP)
        assertEquals(PppConstants.LCP_CONFIGURE_REQUEST, serverRequest.code)
        val serverOptions = PppOption.parseAll(serverRequest.data)
        // The server's auth option must equal the expected bytes, which is how each test confirms
        // PAP or MS-CHAPv2 was chosen.
        assertArrayEquals(expectedAuth, serverOptions.single { it.type == PppConstants.LCP_OPTION_AUTH_PROTOCOL }.value)
        serverMagic = serverOptions.single { it.type == PppConstants.LCP_OPTION_MAGIC_NUMBER }.value
        val ownOptions = PppOption.encodeAll(
            listOf(
                PppOption(PppConstants.LCP_OPTION_MRU, byteArrayOf(5, 0xDC.toByte())),
                PppOption(PppConstants.LCP_OPTION_MAGIC_NUMBER, CLIENT_MAGIC),
            ),
        )
        sendControl(PppConstants.PROTOCOL_LCP, PppConstants.LCP_CONFIGURE_REQUEST, ownOptions)
        val ownAck = control(PppConstants.PROTOCOL_LCP)
        assertEquals(PppConstants.LCP_CONFIGURE_ACK, ownAck.code)
        assertArrayEquals(ownOptions, ownAck.data)
        // Acks the server's request by resending it unchanged except for the code, so identifier
        // and options match.
        send(SstpPacketCodec.data(PppFrame(PppConstants.PROTOCOL_LCP, serverRequest.copy(code = PppConstants.LCP_CONFIGURE_ACK).toByteArray())))
    }

    fun papLogin(user: String, password: String): Int {
        sendControl(
            PppConstants.PROTOCOL_PAP,
            PppConstants.PAP_AUTHENTICATE_REQUEST,
            byteArrayOf(user.length.toByte()) + user.toByteArray() + password.length.toByte() + password.toByteArray(),
        )
        return control(PppConstants.PROTOCOL_PAP).code
    }

    /** Answers the server's challenge; returns the reply code and message, the S= value checked. */
    fun chapLogin(user: String, password: String): Pair<Int, String> {
        val challengePacket = control(PppConstants.PROTOCOL_CHAP)
        assertEquals(PppConstants.CHAP_CHALLENGE, challengePacket.code)
        // Skips the leading length byte and takes the 16 challenge bytes after it.
        val challenge = challengePacket.data.copyOfRange(1, 17)
        // A fixed peer challenge keeps the response reproducible across runs.
        val peerChallenge = ByteArray(16) { (it * 7).toByte() }
        val ntResponse = MsChapV2.generateNtResponse(challenge, peerChallenge, user, password)
        // Peer challenge, eight zero bytes, the NT-Response and a zero flag. With the 24-byte
        // MS-CHAPv2 NT-Response that is 16 + 8 + 24 + 1 = 49, the length byte sent ahead of it.
        val value = peerChallenge + ByteArray(8) + ntResponse + 0.toByte()
        sendControl(
            PppConstants.PROTOCOL_CHAP,
            PppConstants.CHAP_RESPONSE,
            byteArrayOf(49) + value + user.toByteArray(),
            challengePacket.identifier,
        )
        val reply = control(PppConstants.PROTOCOL_CHAP)
        val message = String(reply.data, Charsets.US_ASCII)
        // Only on success is the authenticator response checked; a failure message is returned for
        // the caller to assert.
        if (reply.code == PppConstants.CHAP_SUCCESS) {
            val expected = MsChapV2.generateAuthenticatorResponse(password, ntResponse, peerChallenge, challenge, user)
            assertEquals("$expected M=Access granted", message)
        }
        return reply.code to message
    }

    /**
     * Sends Call Connected, then runs IPCP both ways: asks for 0.0.0.0, takes the address the
     * server's Nak names until it is acked, and acks the server's own request. Last, an LCP echo.
     */
    fun ipcp(): InetAddress {
        send(SstpControlPacket(SstpConstants.MSG_CALL_CONNECTED))
        var address = ByteArray(4)
        var ownAcked = false
        var serverRequestAcked = false
        fun requestAddress() = sendControl(PppConstants.PROTOCOL_IPCP, PppConstants.IPCP_CONFIGURE_REQUEST, PppOption(PppConstants.IPCP_OPTION_IP_ADDRESS, address).toByteArray())
        requestAddress()
        // The server's Nak, its own request and its Ack can come in any order, so the loop runs
        // until both directions are done.
        while (!ownAcked || !serverRequestAcked) {
            val packet = control(PppConstants.PROTOCOL_IPCP)
            when (packet.code) {
                PppConstants.IPCP_CONFIGURE_REQUEST -> {
                    send(SstpPacketCodec.data(PppFrame(PppConstants.PROTOCOL_IPCP, packet.copy(code = PppConstants.IPCP_CONFIGURE_ACK).toByteArray())))
                    serverRequestAcked = true
                }
                PppConstants.IPCP_CONFIGURE_NAK -> {
                    // Adopts the single address option from the Nak and asks again with it.
                    address = PppOption.parseAll(packet.data).single().value
                    requestAddress()
                }
                else -> ownAcked = packet.code == PppConstants.IPCP_CONFIGURE_ACK
            }
        }
        // Passing means the server actually assigned an address and did not just accept the
        // all-zero request.
        assertFalse(isAllZero(address))

        // RFC 1661 5.8: the Echo-Reply carries the server's magic number, not the client's.
        sendControl(PppConstants.PROTOCOL_LCP, PppConstants.LCP_ECHO_REQUEST, CLIENT_MAGIC)
        val echoReply = control(PppConstants.PROTOCOL_LCP)
        assertEquals(PppConstants.LCP_ECHO_REPLY, echoReply.code)
        assertArrayEquals(serverMagic, echoReply.data)
        return InetAddress.getByAddress(address)
    }

    /** Sends call disconnect and returns the type of the next control packet, skipping data. */
    fun disconnect(): Int {
        send(SstpControlPacket(SstpConstants.MSG_CALL_DISCONNECT))
        while (true) {
            // Data packets still in flight are read and dropped until a control packet arrives.
            val packet = SstpPacketCodec.read(input)
            if (packet is SstpControlPacket) return packet.messageType
        }
    }

    /** Checks that the session's gateway answers an ICMP echo and relays UDP and TCP to local peers and back. */
    fun exchangeIcmpUdpAndTcp(address: InetAddress) {
        val loopback = InetAddress.getLoopbackAddress()
        val executor = Executors.newCachedThreadPool()
        try {
            // ICMP echo is answered by the gateway itself.
            val echo = byteArrayOf(8, 0, 0, 0, 0x12, 0x34, 0, 1) + "ping".toByteArray()
            // The checksum is computed while its field is still zero, then written at offset 2.
            echo.writeU16(2, Checksum.icmp(echo))
            sendIp(Ipv4Packet(address, loopback, IpProtocol.ICMP, echo))
            val pong = readIp()
            assertEquals(loopback, pong.source)
            assertEquals(0, pong.payload.u8(0))
            // A checksum over the whole reply, including its checksum field, yields zero when the
            // field is correct.
            assertEquals(0, Checksum.icmp(pong.payload))
            // Everything from offset 4 on must come back unchanged.
            assertArrayEquals(echo.copyOfRange(4, echo.size), pong.payload.copyOfRange(4, pong.payload.size))

            // UDP to a local echo server; its answer comes back through the packet emitter.
            DatagramSocket(0, loopback).use { udpEcho ->
                udpEcho.soTimeout = 5_000
                // Echoes exactly one datagram back to its sender, here the gateway's socket on the
                // session's behalf.
                executor.execute {
                    val packet = DatagramPacket(ByteArray(1500), 1500)
                    udpEcho.receive(packet)
                    udpEcho.send(packet)
                }
                val datagram = UdpDatagram(40_000, udpEcho.localPort, "hello udp".toByteArray())
                sendIp(Ipv4Packet(address, loopback, IpProtocol.UDP, datagram.toByteArray(address, loopback)))
                val reply = readIp()
                val udp = UdpDatagram.parse(reply.payload)!!
                // Ports are swapped in the reply, showing the gateway mapped the answer back to
                // the session's flow.
                assertEquals(udpEcho.localPort, udp.sourcePort)
                assertEquals(40_000, udp.destinationPort)
                assertEquals("hello udp", String(udp.payload))
                assertTrue(udp.hasValidChecksum(reply.source, reply.destination, reply.payload))
            }

            // TCP to a local listener, data both ways; the client's last data rides on its FIN.
            ServerSocket(0, 1, loopback).use { listener ->
                val received = executor.submit<String> {
                    // Reads exactly "hello", answers "world", then reads to end of stream, which
                    // arrives only after the client's FIN.
                    listener.accept().use { socket ->
                        val text = String(socket.getInputStream().readExactly(5))
                        socket.getOutputStream().write("world".toByteArray())
                        text + String(socket.getInputStream().readBytes())
                    }
                }
                fun tcp(seq: Long, ack: Long, flags: Int, data: String = "", options: TcpOptions = TcpOptions()) =
                    sendIp(
                        Ipv4Packet(
                            address, loopback, IpProtocol.TCP,
                            TcpSegment(40_001, listener.localPort, seq, ack, flags, 65_535, data.toByteArray(), options)
                                .toByteArray(address, loopback),
                        ),
                    )
                // The SYN uses sequence 1000, so the SYN-ACK must acknowledge 1001, and the server
                // must echo the 1000 MSS.
                tcp(1_000, 0, TcpFlags.SYN, options = TcpOptions(maximumSegmentSize = 1_000))
                val synAck = readTcp()
                assertEquals(TcpFlags.SYN or TcpFlags.ACK, synAck.flags)
                assertEquals(1_001L, synAck.acknowledgementNumber)
                assertEquals(1_000, synAck.options.maximumSegmentSize)
                // A retransmitted SYN is answered from the same connection.
                tcp(1_000, 0, TcpFlags.SYN, options = TcpOptions(maximumSegmentSize = 1_000))
                // An equal sequence number shows no second connection was opened for the duplicate
                // SYN.
                assertEquals(synAck.sequenceNumber, readTcp().sequenceNumber)
                // Masked to 32 bits so a server sequence near the top wraps like TCP sequence
                // numbers do.
                val serverSeq = (synAck.sequenceNumber + 1) and 0xFFFF_FFFFL
                tcp(1_001, serverSeq, TcpFlags.ACK)
                tcp(1_001, serverSeq, TcpFlags.PSH or TcpFlags.ACK, "hello")
                fun nextData(): TcpSegment {
                    var segment = readTcp()
                    // Skips segments that carry no data, such as bare acknowledgements.
                    while (segment.payload.isEmpty()) {
                        segment = readTcp()
                    }
                    return segment
                }
                val segment = nextData()
                assertEquals("world", String(segment.payload))
                assertEquals(serverSeq, segment.sequenceNumber)
                // Left unacked, the data is sent again while the client waits silently.
                with(nextData()) {
                    assertEquals("world", String(payload))
                    assertEquals(serverSeq, sequenceNumber)
                }
                // Acknowledges the 5 bytes of "world"; "hello" took 1001 to 1005, so "bye" starts
                // at 1006.
                tcp(1_006, (serverSeq + 5) and 0xFFFF_FFFFL, TcpFlags.FIN or TcpFlags.ACK, "bye")
                var finAck = readTcp()
                while (!finAck.fin) {
                    finAck = readTcp()
                }
                // 1006 plus 3 bytes of "bye" plus 1 for FIN gives 1010.
                assertEquals(1_010L, finAck.acknowledgementNumber)
                // The listener saw "hello" and then "bye" before end of stream, so both client
                // writes reached it in order.
                assertEquals("hellobye", received.get(5, TimeUnit.SECONDS))
            }
        } finally {
            // Stops the UDP and TCP helper threads even when an assertion fails.
            executor.shutdownNow()
        }
    }

    override fun close() = socket.close()

    companion object {
        // Compared byte for byte with the auth-protocol option that the server puts in its LCP
        // request.
        val PAP = byteArrayOf(0xC0.toByte(), 0x23)
        val MS_CHAP_V2 = byteArrayOf(0xC2.toByte(), 0x23, 0x81.toByte())
        // Sent in the LCP request and as echo data; the echo reply must carry serverMagic instead.
        val CLIENT_MAGIC = byteArrayOf(0x11, 0x22, 0x33, 0x44)
    }
}
