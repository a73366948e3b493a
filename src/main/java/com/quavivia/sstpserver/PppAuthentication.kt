/*
 * Hex helpers: toHexUpper renders each byte as two uppercase digits, and decodeHexOrNull parses
 * trimmed hex, returning null on odd length or on any non-hex character.
 */
package com.quavivia.sstpserver

fun ByteArray.toHexUpper(): String = joinToString(separator = "") {
    "%02X".format(it.toInt() and 0xff)
}

internal fun String.decodeHexOrNull(): ByteArray? {
    val clean = trim()
    if (clean.length % 2 != 0) {
        return null
    }

    return ByteArray(clean.length / 2) { index ->
        val high = clean[index * 2].digitToIntOrNull(16) ?: return null
        val low = clean[index * 2 + 1].digitToIntOrNull(16) ?: return null
        ((high shl 4) or low).toByte()
    }
}
