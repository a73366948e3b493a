package com.quavivia.sstpserver

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * An IPv4 packet without header options. fragmentOffset counts bytes of the original payload,
 * always a multiple of 8 on the wire.
 */
internal data class Ipv4Packet(
    val source: InetAddress,
    val destination: InetAddress,
    val protocol: Int,
    val payload: ByteArray,
    val identification: Int = nextIdentification(),
    val ttl: Int = 64,
    val dontFragment: Boolean = false,
    val moreFragments: Boolean = false,
    val fragmentOffset: Int = 0,
) {
    val isFragment: Boolean
        get() = moreFragments || fragmentOffset != 0

    fun toByteArray(): ByteArray {
        val totalLength = HEADER_BYTES + payload.size
        require(totalLength <= 0xFFFF) { "IPv4 packet too large: $totalLength" }
        val packet = ByteArray(totalLength)
        // Version 4 and a header of five 32-bit words.
        packet[0] = 0x45
        packet.writeU16(2, totalLength)
        packet.writeU16(4, identification)
        val flags = (if (dontFragment) FLAG_DONT_FRAGMENT else 0) or (if (moreFragments) FLAG_MORE_FRAGMENTS else 0)
        packet.writeU16(6, flags or (fragmentOffset / 8))
        packet[8] = ttl.toByte()
        packet[9] = protocol.toByte()
        source.address.copyInto(packet, destinationOffset = 12)
        destination.address.copyInto(packet, destinationOffset = 16)
        packet.writeU16(10, Checksum.ipv4Header(packet.copyOf(HEADER_BYTES)))
        payload.copyInto(packet, destinationOffset = HEADER_BYTES)
        return packet
    }

    /**
     * Splits the payload into pieces of whole 8-byte units that fit the MTU. Every piece but the
     * last sets more-fragments; the last keeps this packet's flag, so a fragment can be split
     * again.
     */
    fun fragments(mtu: Int): List<Ipv4Packet> {
        if (HEADER_BYTES + payload.size <= mtu) {
            return listOf(this)
        }
        val pieceBytes = (mtu - HEADER_BYTES) / 8 * 8
        require(pieceBytes > 0) { "MTU too small to fragment: $mtu" }
        return (payload.indices step pieceBytes).map { offset ->
            val end = min(offset + pieceBytes, payload.size)
            copy(
                payload = payload.copyOfRange(offset, end),
                moreFragments = end < payload.size || moreFragments,
                fragmentOffset = fragmentOffset + offset,
            )
        }
    }

    companion object {
        private const val HEADER_BYTES = 20
        private const val FLAG_DONT_FRAGMENT = 0x4000
        private const val FLAG_MORE_FRAGMENTS = 0x2000
        private val identifications = AtomicInteger()

        private fun nextIdentification(): Int = identifications.incrementAndGet() and 0xFFFF

        /**
         * Returns null for anything but version 4, a header under 20 bytes or a total length past
         * the buffer. Bytes past the total length and header options are dropped.
         */
        fun parse(bytes: ByteArray): Ipv4Packet? {
            if (bytes.size < HEADER_BYTES || bytes.u8(0) ushr 4 != 4) {
                return null
            }
            val headerBytes = (bytes.u8(0) and 0x0F) * 4
            val totalLength = bytes.u16be(2)
            if (headerBytes < HEADER_BYTES || totalLength < headerBytes || totalLength > bytes.size) {
                return null
            }
            val flags = bytes.u16be(6)
            return Ipv4Packet(
                source = InetAddress.getByAddress(bytes.copyOfRange(12, 16)),
                destination = InetAddress.getByAddress(bytes.copyOfRange(16, 20)),
                protocol = bytes.u8(9),
                payload = bytes.copyOfRange(headerBytes, totalLength),
                identification = bytes.u16be(4),
                ttl = bytes.u8(8),
                dontFragment = (flags and FLAG_DONT_FRAGMENT) != 0,
                moreFragments = (flags and FLAG_MORE_FRAGMENTS) != 0,
                fragmentOffset = (flags and 0x1FFF) * 8,
            )
        }
    }
}
