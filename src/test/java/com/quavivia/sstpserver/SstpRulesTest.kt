/*
 * Checks the SSTP and PPP building blocks with hand-built byte strings and loopback sockets. The
 * byte strings cover SSTP packets, PPP and HDLC framing, MS-CHAPv2 values and verifiers, and TCP
 * options and segments. Loopback sockets check IPv4 fragment reassembly and re-fragmentation
 * through the userspace gateway. The last test checks the result and listener calls of whole
 * server sessions. Each test builds its own objects. The only shared piece is the `hex` helper, so
 * the tests run in any order.
 */
package com.quavivia.sstpserver

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The rules the SSTP jobs rest on: codecs and their errors, framing, MS-CHAPv2, IPv4 fragments,
 * TCP options and session results.
 */
class SstpRulesTest {
    /**
     * Spaces are only for reading and are stripped first. The `!!` turns a mistyped test string
     * into an immediate NullPointerException, so a typo can never quietly become an empty array.
     */
    private fun hex(text: String): ByteArray = text.replace(" ", "").decodeHexOrNull()!!

    @Test
    fun sstpPacketsEncodeDecodeAndRejectMalformedInput() {
        // The encoding is 14 bytes: a 4-byte SSTP header, 4 bytes of message type and attribute
        // count, then one attribute whose 4-byte header is followed by the 2-byte value.
        val echo = SstpControlPacket(SstpConstants.MSG_ECHO_REQUEST, listOf(SstpAttribute(1, byteArrayOf(0, 1))))
        val bytes = echo.toByteArray()
        assertArrayEquals(hex("1001 000E 0008 0001 0001 0006 0001"), bytes)
        val decoded = SstpPacketCodec.decode(bytes) as SstpControlPacket
        assertEquals(SstpConstants.MSG_ECHO_REQUEST, decoded.messageType)
        assertArrayEquals(byteArrayOf(0, 1), decoded.attributes.single().value)
        assertArrayEquals(hex("1000 0006 0102"), SstpDataPacket(byteArrayOf(1, 2)).toByteArray())
        assertArrayEquals(byteArrayOf(1, 2), (SstpPacketCodec.decode(hex("1000 0006 0102")) as SstpDataPacket).payload)

        // The attribute value is 4 bytes followed by the 32 bytes given, 36 in all. With the
        // packet, message and attribute headers, the encoded packet is the 48 bytes checked below.
        val ack = SstpPacketCodec.callConnectAck(ByteArray(32) { 7 })
        assertArrayEquals(hex("000000 02") + ByteArray(32) { 7 }, ack.attributes.single().value)
        assertEquals(48, ack.toByteArray().size)

        // Padding after the attributes is tolerated on echo messages only.
        assertEquals(SstpConstants.MSG_ECHO_RESPONSE, (SstpPacketCodec.decode(hex("1001 000A 0009 0000 0000")) as SstpControlPacket).messageType)
        // Each case below differs from a valid echo in the one field its comment names. The third
        // case carries the same two padding bytes as the accepted echo response above, but on a
        // message type that does not allow them.
        for (bad in listOf(
            "1101 0008 0008 0000", // version
            "1001 0009 0008 0000", // length
            "1001 000A 0001 0000 0000", // padding
            "1001 000C 0001 0001 0001 0003", // attribute shorter than its header
            "1001 000C 0001 0001 0001 0010", // attribute past the packet
            "1001 0006 0001", // no attribute count
        )) {
            // The hex string is the assertion message, so a failure names the case that was
            // accepted.
            assertThrows(bad, IllegalArgumentException::class.java) { SstpPacketCodec.decode(hex(bad)) }
        }
        // The header claims 8 bytes but the stream ends after 6, so reading the body runs out of
        // input instead of returning a short packet.
        assertThrows(EOFException::class.java) { SstpPacketCodec.read(ByteArrayInputStream(hex("1000 0008 0102"))) }

        // This is a well-formed HTTP request, but it is not the SSTP duplex POST, so the switch
        // must refuse it rather than answer it.
        val notSstp = "GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray()
        assertThrows(IllegalArgumentException::class.java) {
            SstpHttpExchange.performSwitch(ByteArrayInputStream(notSstp), ByteArrayOutputStream())
        }
    }

    @Test
    fun pppFramesAndControlPacketsParseStrictly() {
        // FF 03 is the address/control pair and C021 is the LCP protocol, so the remaining two
        // bytes are the payload.
        val full = PppFrameCodec.decodePayload(hex("FF03 C021 0102"))
        assertEquals(PppConstants.PROTOCOL_LCP, full.protocol)
        assertTrue(full.hasAddressControl)
        assertArrayEquals(hex("0102"), full.payload)
        // An odd first byte is a compressed one-byte protocol; it is written back as two bytes.
        val compressed = PppFrameCodec.decodePayload(hex("21 4500"))
        assertEquals(PppConstants.PROTOCOL_IP, compressed.protocol)
        assertFalse(compressed.hasAddressControl)
        assertArrayEquals(hex("0021 4500"), PppFrameCodec.encodePayload(compressed))
        // A single even byte cannot be a compressed protocol, and it is too short for a two-byte
        // one, so decoding fails.
        assertThrows(IllegalArgumentException::class.java) { PppFrameCodec.decodePayload(hex("00")) }

        // The length field says 6, so the data is the 2 bytes after the 4-byte header. The
        // trailing CC lies beyond the stated length and is ignored.
        val packet = PppControlPacket.parse(hex("0107 0006 AABB CC"))!!
        assertEquals(7, packet.identifier)
        assertArrayEquals(hex("AABB"), packet.data)
        // A length of 3 is below the 4-byte header, and 9 is more than the 6 bytes present; both
        // give null rather than an exception.
        assertNull(PppControlPacket.parse(hex("0107 0003")))
        assertNull(PppControlPacket.parse(hex("0107 0009 AABB")))
        // Options parsed before a malformed one are kept.
        assertEquals(listOf(3), PppOption.parseAll(hex("0306 0A630002 0109")).map { it.type })
    }

    @Test
    fun hdlcFramingEscapesAndChecksFcs() {
        // PPP's FCS-16 is CRC-16/X-25, whose check value over "123456789" is 0x906E, low byte first.
        val digits = "123456789".toByteArray()
        // The frame is the opening flag, the data unescaped (none of the digits needs escaping),
        // the FCS low byte first, then the closing flag.
        assertArrayEquals(hex("7E") + digits + hex("6E90 7E"), PppFrameCodec.encodeHdlcFrame(digits))

        // The payload holds a flag byte (7E), an escape byte (7D) and control bytes below 0x20.
        // Each is sent as 7D followed by the byte XOR 0x20: 03 becomes 7D23, 7E becomes 7D5E, 7D
        // becomes 7D5D and 01 becomes 7D21.
        val payload = hex("FF03 C021 7E7D01")
        val frame = PppFrameCodec.encodeHdlcFrame(payload)
        assertArrayEquals(hex("7E FF7D23 C0217D5E 7D5D7D21"), frame.copyOfRange(0, 12))
        assertArrayEquals(payload, PppFrameCodec.decodeHdlcFrame(frame, verifyFcs = true))
        // Byte 3 is the 23 of the escaped 03; changing it to 22 makes the byte decode as 02, so
        // the FCS no longer matches.
        val corrupted = frame.copyOf().also { it[3] = 0x22 }
        assertThrows(IllegalArgumentException::class.java) { PppFrameCodec.decodeHdlcFrame(corrupted, verifyFcs = true) }

        // A frame split over two reads comes out whole once its closing flag arrives.
        val collector = PppHdlcFrameCollector()
        // The first five bytes contain the opening flag but no closing one, so nothing is emitted
        // yet.
        assertTrue(collector.accept(frame.copyOfRange(0, 5)).isEmpty())
        val frames = collector.accept(frame.copyOfRange(5, frame.size))
        assertArrayEquals(payload, PppFrameCodec.decodeHdlcFrame(frames.single(), verifyFcs = true))
    }

    @Test
    fun msChapV2MatchesRfc2759VectorAndVerifiersCheckIt() {
        // These are the MS-CHAPv2 example inputs for user "User" with password "clientPass". Each
        // step is checked on its own, so a failure points at the step that went wrong.
        val authenticatorChallenge = hex("5B5D7C7D7B3F2F3E3C2C602132262628")
        val peerChallenge = hex("21402324255E262A28295F2B3A337C7E")
        val ntResponse = hex("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF")
        val authenticatorResponse = "S=407A5589115FD0D6209F510FE9C04566932CDA56"
        assertEquals("444538ACA1D5C71E2B88E081E5788586", MsChapV2.ntPasswordHash("clientPass").toHexUpper())
        assertEquals("D02E4386BCE91226", MsChapV2.challengeHash(peerChallenge, authenticatorChallenge, "User").toHexUpper())
        assertArrayEquals(ntResponse, MsChapV2.generateNtResponse(authenticatorChallenge, peerChallenge, "User", "clientPass"))
        assertEquals(
            authenticatorResponse,
            MsChapV2.generateAuthenticatorResponse("clientPass", ntResponse, peerChallenge, authenticatorChallenge, "User"),
        )

        // The relay's verifiers: an NT hash serves MS-CHAPv2, also for a name with a domain prefix.
        val verifier = VerifierPppAuthenticator(mapOf("User" to "nt-hash:44ebba8d5312b8d611474411f56989ae", "pap" to "plain:pw"))
        // The domain prefix is stripped for the lookup and the challenge hash, but the result
        // keeps the name as given.
        with(verifier.authenticateMsChapV2("CORP\\User", authenticatorChallenge, peerChallenge, ntResponse)) {
            assertTrue(accepted)
            assertEquals("CORP\\User", username)
            assertEquals("$authenticatorResponse M=Access granted", message)
        }
        // Changing one byte of the NT response gives a failure with no username and the fixed
        // message.
        val wrong = ntResponse.copyOf().also { it[0] = 0 }
        assertEquals(
            PppAuthenticationResult(false, null, "Authentication failed"),
            verifier.authenticateMsChapV2("User", authenticatorChallenge, peerChallenge, wrong),
        )
        // The response was computed for "User", so it must not pass for the account "pap".
        assertFalse(verifier.authenticateMsChapV2("pap", authenticatorChallenge, peerChallenge, ntResponse).accepted)
        assertEquals(PppAuthenticationResult(true, "pap", "Access granted"), verifier.authenticatePap("pap", "pw"))
        assertEquals(PppAuthenticationResult(false, null), verifier.authenticatePap("pap", "nope"))
        // An account stored as an NT hash does not accept a PAP login, even with the right
        // password.
        assertFalse(verifier.authenticatePap("User", "clientPass").accepted)
    }

    @Test
    fun ipv4FragmentsAreReassembledAndRepliesFragmentedToPathMtu() {
        val client = InetAddress.getByName("127.0.0.10")
        val loopback = InetAddress.getLoopbackAddress()
        val emitted = LinkedBlockingQueue<ByteArray>()
        // An MTU of 576 leaves 556 bytes after a 20-byte IPv4 header. Fragment offsets must be
        // multiples of 8, so each full fragment carries 552 bytes.
        val gateway = UserspacePacketGateway(UserspacePacketGatewayConfig(ipv4PathMtu = 576))
        gateway.setPacketEmitter { emitted += it }
        DatagramSocket(0, loopback).use { echo ->
            val data = ByteArray(1_000) { it.toByte() }
            // The UDP datagram is 8 + 1000 = 1008 bytes. It splits into a 552-byte first fragment
            // and a 456-byte last one at offset 552.
            val udp = UdpDatagram(40_000, echo.localPort, data).toByteArray(client, loopback)
            val fragments = Ipv4Packet(client, loopback, IpProtocol.UDP, udp).fragments(576)
            assertEquals(listOf(0 to true, 552 to false), fragments.map { it.fragmentOffset to it.moreFragments })
            val (first, last) = fragments.map { it.toByteArray() }

            // A repeated fragment spoils its datagram; a later fragment starts afresh, out of order.
            for (fragment in listOf(first, first, last)) assertTrue(gateway.handleIpv4Packet(fragment).isEmpty())
            // A 300 ms timeout on the echo socket proves that no datagram was forwarded. Resending
            // the first fragment then completes the new reassembly.
            echo.soTimeout = 300
            assertThrows(SocketTimeoutException::class.java) { echo.receive(DatagramPacket(ByteArray(2_000), 2_000)) }
            gateway.handleIpv4Packet(first)
            echo.soTimeout = 5_000
            val received = DatagramPacket(ByteArray(2_000), 2_000)
            echo.receive(received)
            assertArrayEquals(data, received.data.copyOf(received.length))

            // The received packet still carries the sender's address, so sending it back goes to
            // the gateway's socket. The gateway wraps the reply as IPv4 packets for the client.
            echo.send(received)
            val replies = listOf(emitted.poll(5, TimeUnit.SECONDS)!!, emitted.poll(5, TimeUnit.SECONDS)!!).map { Ipv4Packet.parse(it)!! }
            // Both reply fragments fit the 576-byte path MTU and share one identification, so the
            // client can reassemble them.
            assertTrue(replies.all { it.toByteArray().size <= 576 && it.identification == replies[0].identification })
            assertEquals(listOf(0 to true, 552 to false), replies.map { it.fragmentOffset to it.moreFragments })
            // Joining the two payloads in offset order rebuilds the UDP datagram.
            val reply = UdpDatagram.parse(replies[0].payload + replies[1].payload)!!
            assertArrayEquals(data, reply.payload)
        }
        gateway.close()
    }

    @Test
    fun tcpOptionsEncodeInFixedOrderAndParseLeniently() {
        val options = TcpOptions(
            maximumSegmentSize = 1460,
            sackPermitted = true,
            sackBlocks = listOf(TcpSackBlock(1, 2), TcpSackBlock(3, 4), TcpSackBlock(5, 6)),
            windowScale = 20,
            timestamp = TcpTimestampOption(0xFFFF_FFF0L, 2),
        )
        // The options encode in this order: MSS (4 bytes), window scale (3), SACK permitted (2),
        // timestamp (10), which is 19 bytes. Each SACK block adds 8 bytes to a 2-byte header. Two
        // blocks make 37 of the 40 option bytes, and three zero bytes pad the rest.
        val bytes = options.toByteArray()
        // Window scale clamps to 14; only two SACK blocks fit beside the other options.
        assertArrayEquals(
            hex("020405B4 03030E 0402 080A FFFFFFF0 00000002 0512 00000001 00000002 00000003 00000004 000000"),
            bytes,
        )
        assertEquals(options.copy(windowScale = 14, sackBlocks = options.sackBlocks.take(2)), TcpOptions.parse(bytes))

        // Unknown kinds are skipped by length; a bad length ends parsing, keeping what came before.
        assertEquals(TcpOptions(maximumSegmentSize = 100), TcpOptions.parse(hex("1E0300 01 02040064 080A0000")))
        // A length of 1 cannot cover the option's own two header bytes, so parsing stops at once
        // and the valid MSS after it is never read.
        assertEquals(TcpOptions(), TcpOptions.parse(hex("0201 02040064")))

        val source = InetAddress.getByName("127.0.0.10")
        val destination = InetAddress.getLoopbackAddress()
        val segment = TcpSegment(40_000, 80, 0xFFFF_FFFEL, 1, TcpFlags.SYN or TcpFlags.ACK, 65_535, byteArrayOf(9), options)
        val wire = segment.toByteArray(source, destination)
        // The high nibble F means 15 words, a 60-byte header: 20 fixed bytes plus the 40 option
        // bytes.
        assertEquals(0xF0, wire.u8(12))
        // Summing the segment with its stored checksum over the pseudo-header gives zero only when
        // the checksum is right.
        assertEquals(0, Checksum.transport(source, destination, IpProtocol.TCP, wire))
        val parsed = TcpSegment.parse(wire)!!
        assertEquals(0xFFFF_FFFEL, parsed.sequenceNumber)
        assertTrue(parsed.syn && parsed.ack && !parsed.fin)
        assertEquals(TcpOptions.parse(bytes), parsed.options)
        // Nineteen bytes is one short of the fixed 20-byte TCP header, so parsing returns null.
        assertNull(TcpSegment.parse(wire.copyOf(19)))
    }

    @Test
    fun sessionResultsGiveTheirReasonAndFreeTheLease() {
        // The pool holds one address, so a lease kept by any session would make the final acquire
        // fail.
        val allocator = Ipv4AddressAllocator("127.0.0.10", "127.0.0.10")
        val heard = mutableListOf<SstpSessionResult>()
        val listener = object : SstpServerListener {
            override fun onSessionResult(result: SstpSessionResult) {
                heard += result
            }
        }
        val http = "SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1\r\n\r\n".toByteArray()
        val echo = SstpControlPacket(SstpConstants.MSG_ECHO_REQUEST).toByteArray()
        // Each call builds a fresh engine on the shared allocator and listener, with the HTTP
        // request placed before the SSTP bytes. The default limit of 0 does not cap the first
        // session.
        fun serve(rest: InputStream, limit: Int = 0): SstpSessionResult {
            val engine = SstpServerEngine(SstpServerConfig(ipAddressAllocator = allocator, maxPacketsPerSession = limit), listener = listener)
            return engine.serve(SequenceInputStream(ByteArrayInputStream(http), rest), ByteArrayOutputStream())
        }

        with(serve(ByteArrayInputStream(echo + echo))) {
            assertEquals("eof", reason)
            assertEquals(2, packetsIn)
            assertEquals(2, packetsOut)
            // Each echo request without attributes is 8 bytes, so 16 bytes count only the SSTP
            // packets and not the HTTP request before them.
            assertEquals(16L, bytesIn)
        }
        assertEquals("packet_limit", serve(ByteArrayInputStream(echo + echo + echo), limit = 2).reason)
        val broken = object : InputStream() {
            override fun read(): Int = throw IOException("reset")
        }
        assertEquals("io_error", serve(broken).reason)
        // The listener hears each of the three results once, in the order the sessions ended.
        assertEquals(listOf("eof", "packet_limit", "io_error"), heard.map { it.reason })

        // A malformed packet is thrown, unheard, but the session's lease still goes back.
        assertThrows(IllegalArgumentException::class.java) { serve(ByteArrayInputStream(hex("2000 0004"))) }
        assertEquals(3, heard.size)
        // The acquire succeeds with the single address, which proves every session above,
        // including the one that threw, released its lease.
        allocator.acquire().use { assertEquals("127.0.0.10", it.address) }
    }
}
