/*
 * Runs the server side of a PPP session as a state machine that turns each incoming frame into the
 * frames to send back. initialFrames opens LCP with our Configure-Request, and handleFrame then
 * routes LCP, PAP, CHAP, IPCP and IP frames to handlers that share the flags below. Authentication
 * can start only after both LCP directions are open, IPCP is answered only once authenticated, and
 * IP packets reach the packet gateway only after IPCP has acked the peer. All state lives in plain
 * vars with no locking.
 */
package com.quavivia.sstpserver

import java.security.SecureRandom

/**
 * With the default authenticator, every PAP or MS-CHAPv2 login is refused.
 */
class PppSessionEngine(
    private val config: PppSessionConfig = PppSessionConfig(),
    private val authenticator: PppAuthenticator = RejectAllPppAuthenticator,
    private val packetGateway: PacketGateway = NoopPacketGateway,
) {
    /**
     * Used only when config.chapChallenge is null, to draw a fresh 16-byte MS-CHAPv2 challenge.
     */
    private val random = SecureRandom()

    /**
     * Shared counter for identifiers of packets we originate; nextId keeps it within 1..255.
     */
    private var nextIdentifier = 1
    /**
     * Set when the peer answers our LCP Configure-Request, whatever the answer code.
     */
    private var localLcpOpened = false
    /**
     * Set once we have acked a Configure-Request from the peer.
     */
    private var peerLcpOpened = false
    /**
     * Starts true when no authentication is configured, so IPCP is then answered without any
     * login.
     */
    private var authenticated = config.authProtocol == PppAuthProtocol.NONE
    private var ipcpOpened = false
    /**
     * Limits our own IPCP Configure-Request to one per session.
     */
    private var ipcpRequestSent = false
    private var username: String? = null
    private var assignedIp: String? = null
    /**
     * Empty until the challenge is sent; handleChap hands it to the authenticator together with
     * the peer's response.
     */
    private var chapChallenge = ByteArray(0)
    /**
     * Identifier of our Challenge; a Response carrying any other identifier is dropped.
     */
    private var chapIdentifier = 0
    /**
     * Keeps the challenge from being sent again on later LCP packets.
     */
    private var chapChallengeSent = false

    /**
     * Copies the current flags and names into an immutable value for callers outside the engine.
     */
    fun snapshot(): PppSessionSnapshot = PppSessionSnapshot(
        localLcpOpened = localLcpOpened,
        peerLcpOpened = peerLcpOpened,
        authenticated = authenticated,
        ipcpOpened = ipcpOpened,
        username = username,
        assignedIp = assignedIp,
    )

    /**
     * Sent first; on a fresh engine it takes identifier 1 and announces MRU, the configured auth
     * protocol and our magic number.
     */
    fun initialFrames(): List<PppFrame> = listOf(
        PppFrame(PppConstants.PROTOCOL_LCP, createLcpConfigureRequest().toByteArray()),
    )

    /**
     * Returns the frames to send in reply, possibly none; frames with any other protocol are
     * ignored.
     */
    fun handleFrame(frame: PppFrame): List<PppFrame> = when (frame.protocol) {
        PppConstants.PROTOCOL_LCP -> handleLcp(frame.payload)
        PppConstants.PROTOCOL_PAP -> handlePap(frame.payload)
        PppConstants.PROTOCOL_CHAP -> handleChap(frame.payload)
        PppConstants.PROTOCOL_IPCP -> handleIpcp(frame.payload)
        // The peer's packet and any packets the gateway has queued meanwhile each go back as a
        // separate IP frame; before authentication and IPCP open, IP frames are dropped.
        PppConstants.PROTOCOL_IP -> if (authenticated && ipcpOpened) {
            (packetGateway.handleIpv4Packet(frame.payload) + packetGateway.drainPendingIpv4Packets())
                .map { PppFrame(PppConstants.PROTOCOL_IP, it) }
        } else {
            emptyList()
        }
        else -> emptyList()
    }

    fun setPacketEmitter(emitter: ((ByteArray) -> Unit)?) {
        packetGateway.setPacketEmitter(emitter)
    }

    fun closeGateway() {
        packetGateway.close()
    }

    /**
     * Unparsable payloads are dropped without touching state; every parsed packet, even one with
     * an unhandled code, lets maybeStartAuthentication run.
     */
    private fun handleLcp(payload: ByteArray): List<PppFrame> {
        val packet = PppControlPacket.parse(payload) ?: return emptyList()
        val output = mutableListOf<PppFrame>()

        when (packet.code) {
            // Acks whatever options the peer asked for by copying the packet with only the code
            // switched, so identifier and options are echoed.
            PppConstants.LCP_CONFIGURE_REQUEST -> {
                peerLcpOpened = true
                output += PppFrame(
                    PppConstants.PROTOCOL_LCP,
                    packet.copy(code = PppConstants.LCP_CONFIGURE_ACK).toByteArray(),
                )
            }
            // Any answer to our request, even Nak or Reject, marks our direction open; no revised
            // request is sent.
            PppConstants.LCP_CONFIGURE_ACK,
            PppConstants.LCP_CONFIGURE_NAK,
            PppConstants.LCP_CONFIGURE_REJECT -> localLcpOpened = true
            // Acked by echoing the packet; the session flags are left as they are.
            PppConstants.LCP_TERMINATE_REQUEST -> {
                output += PppFrame(
                    PppConstants.PROTOCOL_LCP,
                    packet.copy(code = PppConstants.LCP_TERMINATE_ACK).toByteArray(),
                )
            }
            // Any data after the first four bytes is echoed back unchanged.
            PppConstants.LCP_ECHO_REQUEST -> {
                // The reply carries our own magic number in place of the peer's.
                output += PppFrame(
                    PppConstants.PROTOCOL_LCP,
                    packet.copy(code = PppConstants.LCP_ECHO_REPLY, data = magicNumber() + packet.data.drop(4)).toByteArray(),
                )
            }
        }

        // Runs after every LCP packet because either side's LCP may open last.
        output += maybeStartAuthentication()
        return output
    }

    /**
     * Yields the CHAP Challenge at most once, and only after both LCP directions are open and
     * before authentication; for PAP nothing is sent because the peer begins, and for NONE
     * authenticated is already true.
     */
    private fun maybeStartAuthentication(): List<PppFrame> {
        if (!localLcpOpened || !peerLcpOpened || authenticated || chapChallengeSent) {
            return emptyList()
        }

        return when (config.authProtocol) {
            PppAuthProtocol.PAP -> emptyList()  // PAP: 等待对端发送 auth-request
            PppAuthProtocol.MS_CHAP_V2 -> {
                chapChallengeSent = true
                chapIdentifier = nextId()
                // A fixed challenge from config wins over a random one; whichever is used is kept
                // for the later verification.
                chapChallenge = config.chapChallenge ?: ByteArray(16).also { random.nextBytes(it) }
                // Challenge data is a length byte, the challenge bytes, then the server name in
                // ASCII; with 16 random bytes the length byte is 16.
                listOf(
                    PppFrame(
                        PppConstants.PROTOCOL_CHAP,
                        PppControlPacket(
                            code = PppConstants.CHAP_CHALLENGE,
                            identifier = chapIdentifier,
                            data = byteArrayOf(chapChallenge.size.toByte()) + chapChallenge +
                                config.serverName.toByteArray(Charsets.US_ASCII),
                        ).toByteArray(),
                    ),
                )
            }
            else -> emptyList()
        }
    }

    /**
     * Ignored unless PAP is configured; each Authenticate-Request is answered with an Ack or a Nak
     * under the request's identifier, including a Nak for unparsable credentials.
     */
    private fun handlePap(payload: ByteArray): List<PppFrame> {
        if (config.authProtocol != PppAuthProtocol.PAP) return emptyList()
        val packet = PppControlPacket.parse(payload) ?: return emptyList()
        if (packet.code != PppConstants.PAP_AUTHENTICATE_REQUEST) return emptyList()

        val credentials = parsePapCredentials(packet.data)
            ?: return listOf(papNak(packet.identifier, "Malformed PAP request"))

        val result = authenticator.authenticatePap(credentials.first, credentials.second)
        return if (result.accepted) {
            authenticated = true
            // The authenticator may supply its own username; otherwise the name sent by the peer
            // is kept.
            username = result.username ?: credentials.first
            listOf(papAck(packet.identifier, result.message))
        } else {
            listOf(papNak(packet.identifier, result.message))
        }
    }

    /**
     * Accepts only a Response whose identifier matches our Challenge; the stored challenge, not
     * anything from the packet, is passed to the authenticator.
     */
    private fun handleChap(payload: ByteArray): List<PppFrame> {
        if (config.authProtocol != PppAuthProtocol.MS_CHAP_V2) return emptyList()
        val packet = PppControlPacket.parse(payload) ?: return emptyList()
        if (packet.code != PppConstants.CHAP_RESPONSE || packet.identifier != chapIdentifier) return emptyList()

        val response = parseMsChapV2Response(packet.data)
            ?: return listOf(chapFailure(packet.identifier, "E=691 R=0 M=Malformed MS-CHAPv2 response"))

        val result = authenticator.authenticateMsChapV2(
            username = response.username,
            authenticatorChallenge = chapChallenge,
            peerChallenge = response.peerChallenge,
            ntResponse = response.ntResponse,
        )

        return if (result.accepted) {
            authenticated = true
            username = result.username ?: response.username
            listOf(chapSuccess(packet.identifier, result.message))
        } else {
            // The authenticator's message is appended after a fixed failure prefix.
            listOf(chapFailure(packet.identifier, "E=691 R=0 M=${result.message}"))
        }
    }

    private fun handleIpcp(payload: ByteArray): List<PppFrame> {
        if (!authenticated) return emptyList()
        val packet = PppControlPacket.parse(payload) ?: return emptyList()
        if (packet.code != PppConstants.IPCP_CONFIGURE_REQUEST) return emptyList()

        val requested = PppOption.parseAll(packet.data)
        val desiredIp = ipv4Bytes(config.clientIp)
        val desiredDns1 = ipv4Bytes(config.dnsServer)
        val desiredDns2 = config.secondaryDnsServer?.let { ipv4Bytes(it) }
        val corrected = mutableListOf<PppOption>()
        var needsNak = false

        // A value that is not four bytes, or is all zeros, counts as asking us to choose; any
        // other value is accepted as the peer sent it.
        for (option in requested) {
            when (option.type) {
                PppConstants.IPCP_OPTION_IP_ADDRESS -> {
                    if (option.value.size != 4 || isAllZero(option.value)) {
                        corrected += PppOption(PppConstants.IPCP_OPTION_IP_ADDRESS, desiredIp)
                        needsNak = true
                    }
                }
                PppConstants.IPCP_OPTION_PRIMARY_DNS -> {
                    if (option.value.size != 4 || isAllZero(option.value)) {
                        corrected += PppOption(PppConstants.IPCP_OPTION_PRIMARY_DNS, desiredDns1)
                        needsNak = true
                    }
                }
                PppConstants.IPCP_OPTION_SECONDARY_DNS -> {
                    // Without a configured secondary DNS, this option is left as requested and
                    // never triggers a Nak.
                    if (desiredDns2 != null && (option.value.size != 4 || isAllZero(option.value))) {
                        corrected += PppOption(PppConstants.IPCP_OPTION_SECONDARY_DNS, desiredDns2)
                        needsNak = true
                    }
                }
            }
        }

        // 如果对端没有 IP-Address 选项，强制注入
        if (requested.none { it.type == PppConstants.IPCP_OPTION_IP_ADDRESS }) {
            // A request with no options at all is therefore Nak'd with only the IP address.
            needsNak = true
            corrected += PppOption(PppConstants.IPCP_OPTION_IP_ADDRESS, desiredIp)
        }

        val responsePacket = if (needsNak) {
            // The Nak lists only the corrected options, not the ones that passed.
            packet.copy(code = PppConstants.IPCP_CONFIGURE_NAK, data = PppOption.encodeAll(corrected))
        } else {
            // Here the request has passed, so its first four-byte IP option holds the peer's own
            // address, which may differ from config.clientIp.
            val assignedOption = requested.firstOrNull { it.type == PppConstants.IPCP_OPTION_IP_ADDRESS && it.value.size == 4 }
            assignedIp = assignedOption?.value?.toIpv4String() ?: config.clientIp
            ipcpOpened = true
            packet.copy(code = PppConstants.IPCP_CONFIGURE_ACK)
        }

        val output = listOf(PppFrame(PppConstants.PROTOCOL_IPCP, responsePacket.toByteArray()))
        // IPCP starts with the peer's first request; our own Configure-Request, with no options,
        // goes out once per session beside the reply. The peer's Configure-Ack of it needs no
        // answer.
        if (ipcpRequestSent) return output
        // Sent after the first reply, whether Nak or Ack, and takes a fresh identifier.
        ipcpRequestSent = true
        return output + PppFrame(
            PppConstants.PROTOCOL_IPCP,
            PppControlPacket(code = PppConstants.IPCP_CONFIGURE_REQUEST, identifier = nextId(), data = ByteArray(0)).toByteArray(),
        )
    }

    /**
     * Options go in the order MRU, Auth-Protocol if any, Magic-Number; the packet takes the next
     * identifier.
     */
    private fun createLcpConfigureRequest(): PppControlPacket {
        // MRU is written big-endian in two bytes: 1500 becomes 0x05, 0xDC; bits above the low 16
        // are dropped.
        val options = mutableListOf(
            PppOption(
                type = PppConstants.LCP_OPTION_MRU,
                value = byteArrayOf(
                    ((config.mru ushr 8) and 0xFF).toByte(),
                    (config.mru and 0xFF).toByte(),
                ),
            ),
        )

        // 在 LCP Configure-Request 中通告认证协议
        when (config.authProtocol) {
            PppAuthProtocol.MS_CHAP_V2 -> {
                // Auth-Protocol: CHAP (0xC223) + MS-CHAPv2 (0x81)
                options += PppOption(
                    type = PppConstants.LCP_OPTION_AUTH_PROTOCOL,
                    value = byteArrayOf(0xC2.toByte(), 0x23.toByte(), PppConstants.CHAP_ALGORITHM_MS_CHAP_V2.toByte()),
                )
            }
            PppAuthProtocol.PAP -> {
                // Auth-Protocol: PAP (0xC023)
                options += PppOption(type = PppConstants.LCP_OPTION_AUTH_PROTOCOL, value = byteArrayOf(0xC0.toByte(), 0x23.toByte()))
            }
            else -> {}
        }

        options += PppOption(type = PppConstants.LCP_OPTION_MAGIC_NUMBER, value = magicNumber())

        return PppControlPacket(
            code = PppConstants.LCP_CONFIGURE_REQUEST,
            identifier = nextId(),
            data = PppOption.encodeAll(options),
        )
    }

    /**
     * Big-endian bytes of serverMagic, e.g. 0x0A0B0C0D gives 0A 0B 0C 0D; the same bytes appear in
     * the Configure-Request and in every Echo-Reply.
     */
    private fun magicNumber(): ByteArray = byteArrayOf(
        ((config.serverMagic ushr 24) and 0xFF).toByte(),
        ((config.serverMagic ushr 16) and 0xFF).toByte(),
        ((config.serverMagic ushr 8) and 0xFF).toByte(),
        (config.serverMagic and 0xFF).toByte(),
    )

    /**
     * Reads peer-id length, peer-id, password length, password; bytes past the password are
     * ignored. Example: 3,'b','o','b',2,'p','w' gives ("bob", "pw"). Any length running past the
     * end gives null.
     */
    private fun parsePapCredentials(data: ByteArray): Pair<String, String>? {
        if (data.isEmpty()) return null
        val idLen = data.u8(0)
        if (1 + idLen > data.size) return null
        val user = data.copyOfRange(1, 1 + idLen).toString(Charsets.UTF_8)
        val passIdx = 1 + idLen
        // A zero-length peer-id is accepted, but the password length byte must still be present.
        if (passIdx >= data.size) return null
        val passLen = data.u8(passIdx)
        if (passIdx + 1 + passLen > data.size) return null
        val pass = data.copyOfRange(passIdx + 1, passIdx + 1 + passLen).toString(Charsets.UTF_8)
        return user to pass
    }

    /**
     * Expects a value-size byte of exactly 49, the 49-byte value and a non-empty name, so at least
     * 51 bytes are needed to get a result.
     */
    private fun parseMsChapV2Response(data: ByteArray): MsChapV2Response? {
        if (data.size < 50) return null
        val valueSize = data.u8(0)
        if (valueSize != 49 || data.size < 1 + valueSize) return null
        val responseValue = data.copyOfRange(1, 1 + valueSize)
        val name = data.copyOfRange(1 + valueSize, data.size)
        if (name.isEmpty()) return null
        // Within the value, bytes 0..15 are the peer challenge, 16..23 are skipped, 24..47 are the
        // NT response and byte 48 the flags; the name has whitespace trimmed from both ends, then
        // trailing NUL characters removed.
        return MsChapV2Response(
            peerChallenge = responseValue.copyOfRange(0, 16),
            ntResponse = responseValue.copyOfRange(24, 48),
            flags = responseValue.u8(48),
            username = name.toString(Charsets.UTF_8).trim().trimEnd('\u0000'),
        )
    }

    private fun papAck(identifier: Int, message: String): PppFrame = papMessage(PppConstants.PAP_AUTHENTICATE_ACK, identifier, message)

    private fun papNak(identifier: Int, message: String): PppFrame = papMessage(PppConstants.PAP_AUTHENTICATE_NAK, identifier, message)

    /**
     * Data is a length byte then the UTF-8 message; the length byte keeps only the low 8 bits, so
     * a 300-byte message is written with length 44.
     */
    private fun papMessage(code: Int, identifier: Int, message: String): PppFrame {
        val bytes = message.toByteArray(Charsets.UTF_8)
        return PppFrame(
            PppConstants.PROTOCOL_PAP,
            PppControlPacket(code, identifier, byteArrayOf(bytes.size.toByte()) + bytes).toByteArray(),
        )
    }

    private fun chapSuccess(identifier: Int, message: String): PppFrame = chapMessage(PppConstants.CHAP_SUCCESS, identifier, message)

    private fun chapFailure(identifier: Int, message: String): PppFrame = chapMessage(PppConstants.CHAP_FAILURE, identifier, message)

    /**
     * Unlike PAP, the message follows with no length byte; characters outside ASCII are encoded as
     * '?'.
     */
    private fun chapMessage(code: Int, identifier: Int, message: String): PppFrame = PppFrame(
        PppConstants.PROTOCOL_CHAP,
        PppControlPacket(code, identifier, message.toByteArray(Charsets.US_ASCII)).toByteArray(),
    )

    /**
     * Returns the current value, then advances; after 255 is returned the counter wraps to 1, so 0
     * is never produced.
     */
    private fun nextId(): Int {
        val value = nextIdentifier
        nextIdentifier = if (nextIdentifier == 255) 1 else nextIdentifier + 1
        return value
    }
}

/**
 * Masks each signed byte so 0xC0 prints as 192 rather than -64; throws IllegalArgumentException
 * unless there are exactly four bytes.
 */
private fun ByteArray.toIpv4String(): String {
    require(size == 4) { "IPv4 byte array must be 4 bytes" }
    return joinToString(".") { (it.toInt() and 0xFF).toString() }
}
