package com.quavivia.sstpserver

import java.net.InetAddress

/**
 * The Internet checksum (RFC 1071): the one's complement of the one's complement sum of 16-bit
 * words, an odd last byte padded with zero. Over data that holds its own correct checksum the
 * result is 0.
 */
internal object Checksum {
    /**
     * TCP and UDP: the segment is summed after the IPv4 pseudo-header of source, destination, a
     * zero byte, the protocol number and the segment length.
     */
    fun transport(source: InetAddress, destination: InetAddress, protocol: Int, segment: ByteArray): Int {
        val pseudoHeader = source.address + destination.address +
            byteArrayOf(0, protocol.toByte(), (segment.size ushr 8).toByte(), segment.size.toByte())
        return complement(sum(segment, sum(pseudoHeader, 0L)))
    }

    fun icmp(message: ByteArray): Int = complement(sum(message, 0L))

    fun ipv4Header(header: ByteArray): Int = complement(sum(header, 0L))

    private fun sum(bytes: ByteArray, initial: Long): Long {
        var total = initial
        var index = 0
        while (index + 1 < bytes.size) {
            total += bytes.u16be(index)
            index += 2
        }
        if (index < bytes.size) {
            total += bytes.u8(index) shl 8
        }
        return total
    }

    private fun complement(sum: Long): Int {
        var folded = sum
        while (folded ushr 16 != 0L) {
            folded = (folded and 0xFFFF) + (folded ushr 16)
        }
        return folded.toInt().inv() and 0xFFFF
    }
}
