/*
 * Encodes an SSTP attribute as a reserved byte, an ID byte, a 16-bit length and the value, where
 * the length counts 4 header bytes plus the value.
 */
package com.quavivia.sstpserver

data class SstpAttribute(
    val id: Int,
    val value: ByteArray,
    val reserved: Int = 0
) {
    val length: Int
        get() = 4 + value.size

    fun toByteArray(): ByteArray {
        require(length <= 0xFFFF) { "SSTP attribute too large: $length" }
        return buildList {
            add(reserved.toByte())
            add(id.toByte())
            putU16(length)
            putBytes(value)
        }.toByteArray()
    }
}
