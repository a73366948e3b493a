/*
 * Converts a TCP segment between its fields and its wire bytes. toByteArray writes the 20-byte
 * fixed header, the encoded options and the payload, then fills in the checksum using the given
 * addresses. parse reads the header back, copies out the payload and passes the option bytes to
 * TcpOptions.parse. The flag properties each test one bit of flags.
 */
package com.quavivia.sstpserver

import java.net.InetAddress

data class TcpSegment(
    val sourcePort: Int,
    val destinationPort: Int,
    val sequenceNumber: Long,
    val acknowledgementNumber: Long,
    val flags: Int,
    val windowSize: Int,
    val payload: ByteArray,
    val options: TcpOptions = TcpOptions()
) {
    val fin: Boolean
        get() = (flags and FLAG_FIN) != 0

    val syn: Boolean
        get() = (flags and FLAG_SYN) != 0

    val rst: Boolean
        get() = (flags and FLAG_RST) != 0

    val ack: Boolean
        get() = (flags and FLAG_ACK) != 0

    fun toByteArray(source: InetAddress, destination: InetAddress): ByteArray {
        val optionBytes = options.toByteArray()
        val headerBytes = 20 + optionBytes.size
        // The data offset field holds at most 15 four-byte words, so 60 bytes is the largest
        // header.
        require(headerBytes <= 60) { "TCP header too large: $headerBytes" }
        val packet = ByteArray(headerBytes + payload.size)
        packet.writeU16(0, sourcePort)
        packet.writeU16(2, destinationPort)
        packet.writeU32(4, sequenceNumber)
        packet.writeU32(8, acknowledgementNumber)
        // TcpOptions pads to a multiple of 4, so the division is exact; a 32-byte header stores 8
        // in the high nibble, giving 0x80.
        packet[12] = ((headerBytes / 4) shl 4).toByte()
        // Only the low 8 bits of flags fit in this byte.
        packet[13] = flags.toByte()
        packet.writeU16(14, windowSize)
        optionBytes.copyInto(packet, destinationOffset = 20)
        payload.copyInto(packet, destinationOffset = headerBytes)
        // The checksum goes in last, over the complete segment while its own field is still zero.
        packet.writeU16(16, Checksum.transport(source, destination, IpProtocol.TCP, packet))
        return packet
    }

    companion object {
        const val FLAG_FIN = 0x01
        const val FLAG_SYN = 0x02
        const val FLAG_RST = 0x04
        const val FLAG_PSH = 0x08
        const val FLAG_ACK = 0x10

        fun parse(payload: ByteArray): TcpSegment? {
            if (payload.size < 20) {
                return null
            }
            // A byte of 0x50 gives 5 words, or 20 bytes.
            val headerBytes = (payload.u8(12) ushr 4) * 4
            // A data offset below 5 words, or one beyond the buffer, cannot be read, so null is
            // returned.
            if (headerBytes < 20 || headerBytes > payload.size) {
                return null
            }
            return TcpSegment(
                sourcePort = payload.u16be(0),
                destinationPort = payload.u16be(2),
                sequenceNumber = payload.u32be(4),
                acknowledgementNumber = payload.u32be(8),
                flags = payload.u8(13),
                windowSize = payload.u16be(14),
                payload = payload.copyOfRange(headerBytes, payload.size),
                options = TcpOptions.parse(payload.copyOfRange(20, headerBytes))
            )
        }
    }
}
