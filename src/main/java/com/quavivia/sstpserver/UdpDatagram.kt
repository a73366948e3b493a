/*
 * Encodes and decodes UDP datagrams inside IP packets. parse reads the 8-byte header and uses its
 * length field to cut out the payload. toByteArray builds the header, copies the payload and fills
 * in the checksum last. hasValidChecksum sums the received bytes again, including the stored
 * checksum, and expects zero.
 */
package com.quavivia.sstpserver

import java.net.InetAddress

internal data class UdpDatagram(
    val sourcePort: Int,
    val destinationPort: Int,
    val payload: ByteArray,
    val checksum: Int = 0,
) {
    fun toByteArray(source: InetAddress, destination: InetAddress): ByteArray {
        val length = 8 + payload.size
        val result = ByteArray(length)
        writeU16(result, 0, sourcePort)
        writeU16(result, 2, destinationPort)
        writeU16(result, 4, length)
        System.arraycopy(payload, 0, result, 8, payload.size)
        // The checksum bytes are still zero while the sum is taken, so it must be written last.
        writeU16(result, 6, Checksum.transport(source, destination, IpProtocol.UDP, result))
        return result
    }

    fun hasValidChecksum(source: InetAddress, destination: InetAddress, rawPayload: ByteArray): Boolean {
        // A zero checksum means the sender did not compute one
        if (checksum == 0) return true
        val length = 8 + payload.size
        if (rawPayload.size < length) return false
        // Padding past the header length is left out of the sum.
        val packet = rawPayload.copyOfRange(0, length)
        return Checksum.transport(source, destination, IpProtocol.UDP, packet) == 0
    }

    companion object {
        fun parse(payload: ByteArray): UdpDatagram? {
            if (payload.size < 8) return null
            val length = u16be(payload, 4)
            // Example: a length of 20 in a 30-byte buffer gives a 12-byte payload, while 40
            // returns null.
            if (length < 8 || length > payload.size) return null
            return UdpDatagram(
                sourcePort = u16be(payload, 0),
                destinationPort = u16be(payload, 2),
                payload = payload.copyOfRange(8, length),
                checksum = u16be(payload, 6),
            )
        }
    }
}
