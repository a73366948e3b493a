package com.quavivia.sstpserver

/**
 * Reads the peer's name from a CHAP Response: after the Value-Size byte and the value, the rest of
 * the packet is the name. Any other frame gives null.
 */
internal object ChapUsernameExtractor {
    fun extractFrom(frame: PppFrame): String? {
        if (frame.protocol != PppConstants.PROTOCOL_CHAP) {
            return null
        }
        val packet = PppControlPacket.parse(frame.payload) ?: return null
        if (packet.code != PppConstants.CHAP_RESPONSE || packet.data.isEmpty()) {
            return null
        }
        val nameStart = 1 + packet.data.u8(0)
        if (nameStart >= packet.data.size) {
            return null
        }
        return packet.data.copyOfRange(nameStart, packet.data.size)
            .toString(Charsets.UTF_8).trim().trimEnd('\u0000').ifEmpty { null }
    }
}
