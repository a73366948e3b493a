/*
 * Wraps a raw payload as an SSTP data packet, putting the header with the data flag and total
 * length in front of it.
 */
package com.quavivia.sstpserver

data class SstpDataPacket(val payload: ByteArray) : SstpPacket() {
    override fun toByteArray(): ByteArray {
        val totalLength = SstpConstants.HEADER_SIZE + payload.size
        // Payloads larger than 65531 bytes fail here.
        require(totalLength <= SstpConstants.MAX_PACKET_LENGTH) {
            "SSTP data packet too large: $totalLength"
        }
        return buildList {
            add(SstpConstants.VERSION.toByte())
            add(SstpConstants.FLAG_DATA.toByte())
            putU16(totalLength)
            putBytes(payload)
        }.toByteArray()
    }
}
