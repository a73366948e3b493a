/*
 * Reads, decodes and builds SSTP packets. read takes the header from a stream and then exactly the
 * payload its length field announces, while decode checks an already complete array. Both check
 * the version, then route by the control flag either to decodeControl or to a plain data packet.
 * The remaining functions build the server's replies: a connect acknowledgement carrying a crypto
 * binding request, an echo response, a disconnect acknowledgement and data packets made from a
 * PppFrame.
 */
package com.quavivia.sstpserver

import java.io.InputStream
import java.security.SecureRandom

object SstpPacketCodec {
    fun read(input: InputStream): SstpPacket {
        val header = input.readExactly(SstpConstants.HEADER_SIZE)
        val version = header.u8(0)
        val flags = header.u8(1)
        val packetLength = header.u16be(2)
        require(version == SstpConstants.VERSION) {
            "Invalid SSTP version: 0x${version.toString(16)}"
        }
        // A length of exactly 4 means an empty payload; smaller values would ask for a negative
        // read.
        require(packetLength >= SstpConstants.HEADER_SIZE) {
            "Invalid SSTP packet length: $packetLength"
        }
        val payload = input.readExactly(packetLength - SstpConstants.HEADER_SIZE)
        return decode(flags, payload)
    }

    fun decode(packet: ByteArray): SstpPacket {
        require(packet.size >= SstpConstants.HEADER_SIZE) {
            "SSTP packet too short: ${packet.size}"
        }
        val version = packet.u8(0)
        val flags = packet.u8(1)
        val packetLength = packet.u16be(2)
        require(version == SstpConstants.VERSION) {
            "Invalid SSTP version: 0x${version.toString(16)}"
        }
        // The header length must match the array size exactly, and extra or missing bytes are
        // rejected rather than trimmed.
        require(packetLength == packet.size) {
            "SSTP length mismatch: header=$packetLength actual=${packet.size}"
        }
        return decode(flags, packet.copyOfRange(SstpConstants.HEADER_SIZE, packet.size))
    }

    fun callConnectAck(
        nonce: ByteArray = randomNonce(),
        hashProtocol: Int = SstpConstants.CERT_HASH_PROTOCOL_SHA256,
    ): SstpControlPacket {
        // The binding value is three zero bytes, the hash protocol byte and then the nonce, 36
        // bytes in all.
        require(nonce.size == 32) { "SSTP crypto binding nonce must be 32 bytes" }
        val cryptoBindingValue = buildList {
            add(0.toByte())
            add(0.toByte())
            add(0.toByte())
            add(hashProtocol.toByte())
            putBytes(nonce)
        }.toByteArray()

        return SstpControlPacket(
            messageType = SstpConstants.MSG_CALL_CONNECT_ACK,
            attributes = listOf(
                SstpAttribute(
                    id = SstpConstants.ATTR_CRYPTO_BINDING_REQ,
                    value = cryptoBindingValue,
                ),
            ),
        )
    }

    fun echoResponse(): SstpControlPacket = SstpControlPacket(SstpConstants.MSG_ECHO_RESPONSE)

    fun disconnectAck(): SstpControlPacket = SstpControlPacket(SstpConstants.MSG_CALL_DISCONNECT_ACK)

    fun data(frame: PppFrame): SstpDataPacket = SstpDataPacket(PppFrameCodec.encodePayload(frame))

    private fun decode(flags: Int, payload: ByteArray): SstpPacket {
        // Only the low bit is tested, and any other flag bits are ignored.
        return if (flags and SstpConstants.FLAG_CONTROL != 0) {
            decodeControl(payload)
        } else {
            SstpDataPacket(payload)
        }
    }

    private fun decodeControl(payload: ByteArray): SstpControlPacket {
        require(payload.size >= 4) { "SSTP control payload too short: ${payload.size}" }
        val messageType = payload.u16be(0)
        val attributeCount = payload.u16be(2)
        var offset = 4
        val attributes = ArrayList<SstpAttribute>(attributeCount)

        // Each attribute starts with reserved, id and 16-bit length fields, and the length
        // includes those 4 bytes. For example, at offset 4 a length of 8 moves offset to 12, and
        // the value is bytes 8 to 11.
        repeat(attributeCount) {
            require(offset + 4 <= payload.size) { "Truncated SSTP attribute header" }
            val reserved = payload.u8(offset)
            val attributeId = payload.u8(offset + 1)
            val attributeLength = payload.u16be(offset + 2)
            // A length below 4 would move offset backwards or leave it in place.
            require(attributeLength >= 4) { "Invalid SSTP attribute length: $attributeLength" }
            offset += attributeLength
            require(offset <= payload.size) { "Truncated SSTP attribute body" }

            val value = payload.copyOfRange(offset - attributeLength + 4, offset)
            attributes += SstpAttribute(
                id = attributeId,
                value = value,
                reserved = reserved,
            )
        }

        // Trailing padding is tolerated only on echo messages
        if (offset != payload.size) {
            val paddingLength = payload.size - offset
            if (messageType != SstpConstants.MSG_ECHO_REQUEST &&
                messageType != SstpConstants.MSG_ECHO_RESPONSE
            ) {
                throw IllegalArgumentException("Unexpected SSTP control padding: $paddingLength bytes")
            }
        }

        return SstpControlPacket(messageType, attributes)
    }

    /**
     * A new SecureRandom fills 32 bytes, the size callConnectAck requires.
     */
    private fun randomNonce(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
}
