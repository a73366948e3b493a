/*
 * Encodes and parses PPP configuration options as type, length and value records, where the length
 * counts the two header bytes.
 */
package com.quavivia.sstpserver

data class PppOption(
    val type: Int,
    val value: ByteArray,
) {
    fun toByteArray(): ByteArray {
        val length = value.size + 2
        val output = ArrayList<Byte>(length)
        output.add(type.toByte())
        output.add(length.toByte())
        putBytes(output, value)
        return output.toByteArray()
    }

    companion object {
        fun parseAll(data: ByteArray): List<PppOption> {
            val options = ArrayList<PppOption>()
            var offset = 0
            while (offset + 2 <= data.size) {
                val type = u8(data, offset)
                val length = u8(data, offset + 1)
                // A length below 2, or one that runs past the data, stops parsing and keeps the
                // options already read, e.g. bytes 01 04 05 dc 03 09 yield one option.
                if (length < 2 || offset + length > data.size) {
                    break
                }
                options.add(PppOption(type, data.copyOfRange(offset + 2, offset + length)))
                offset += length
            }
            return options
        }

        fun encodeAll(options: List<PppOption>): ByteArray {
            val output = ArrayList<Byte>()
            options.forEach { option ->
                putBytes(output, option.toByteArray())
            }
            return output.toByteArray()
        }
    }
}
