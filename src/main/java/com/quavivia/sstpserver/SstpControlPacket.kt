/*
 * Builds SSTP control packets: the header with the control flag, then the message type, the
 * attribute count and each attribute's own bytes.
 */
package com.quavivia.sstpserver

data class SstpControlPacket(
    val messageType: Int,
    val attributes: List<SstpAttribute> = emptyList(),
) : SstpPacket() {
    /**
     * The 4 covers the message type and attribute count fields, so a packet with no attributes is
     * 8 bytes in all.
     */
    val payloadLength: Int
        get() = 4 + attributes.sumOf { it.length }

    override fun toByteArray(): ByteArray {
        val totalLength = payloadLength + SstpConstants.HEADER_SIZE
        require(totalLength <= SstpConstants.MAX_PACKET_LENGTH) {
            "SSTP control packet too large: $totalLength"
        }
        return buildList {
            add(SstpConstants.VERSION.toByte())
            add(SstpConstants.FLAG_CONTROL.toByte())
            putU16(totalLength)
            putU16(messageType)
            putU16(attributes.size)
            attributes.forEach { putBytes(it.toByteArray()) }
        }.toByteArray()
    }
}
