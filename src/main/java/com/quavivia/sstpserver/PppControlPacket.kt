/*
 * Encodes and parses PPP control packets as code, identifier, a 16-bit length and data; parse
 * returns null instead of throwing when the header is short or the length is out of range.
 */
package com.quavivia.sstpserver

data class PppControlPacket(
    val code: Int,
    val identifier: Int,
    val data: ByteArray,
) {
    fun toByteArray(): ByteArray {
        val length = 4 + data.size
        val output = ArrayList<Byte>(length)
        output.add(code.toByte())
        output.add(identifier.toByte())
        putU16(output, length)
        putBytes(output, data)
        return output.toByteArray()
    }

    companion object {
        fun parse(payload: ByteArray): PppControlPacket? {
            if (payload.size < 4) {
                return null
            }
            val length = u16be(payload, 2)
            // Bytes past the declared length are dropped as padding, e.g. a 10-byte payload with
            // length 6 yields 2 data bytes.
            if (length < 4 || length > payload.size) {
                return null
            }
            return PppControlPacket(
                code = u8(payload, 0),
                identifier = u8(payload, 1),
                data = payload.copyOfRange(4, length),
            )
        }
    }
}
