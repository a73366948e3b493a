package com.quavivia.sstpserver

import java.io.EOFException
import java.io.InputStream

/**
 * Big-endian byte helpers. Reads return unsigned values; writes keep only the low bits of the
 * value.
 */
internal fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF

internal fun ByteArray.u16be(offset: Int): Int = (u8(offset) shl 8) or u8(offset + 1)

internal fun ByteArray.u32be(offset: Int): Long = (u16be(offset).toLong() shl 16) or u16be(offset + 2).toLong()

// The function forms below share the extensions' JVM signatures, hence their own JVM names.
@JvmName("u8Of")
internal fun u8(bytes: ByteArray, offset: Int): Int = bytes.u8(offset)

@JvmName("u16beOf")
internal fun u16be(bytes: ByteArray, offset: Int): Int = bytes.u16be(offset)

internal fun MutableList<Byte>.putU16(value: Int) {
    add((value ushr 8).toByte())
    add(value.toByte())
}

internal fun MutableList<Byte>.putU32(value: Int) {
    putU16(value ushr 16)
    putU16(value)
}

internal fun MutableList<Byte>.putBytes(bytes: ByteArray) {
    bytes.forEach { add(it) }
}

@JvmName("putU16To")
internal fun putU16(output: MutableList<Byte>, value: Int) = output.putU16(value)

@JvmName("putBytesTo")
internal fun putBytes(output: MutableList<Byte>, bytes: ByteArray) = output.putBytes(bytes)

internal fun ByteArray.writeU16(offset: Int, value: Int) {
    this[offset] = (value ushr 8).toByte()
    this[offset + 1] = value.toByte()
}

internal fun ByteArray.writeU32(offset: Int, value: Long) {
    writeU16(offset, (value ushr 16).toInt())
    writeU16(offset + 2, value.toInt())
}

@JvmName("writeU16To")
internal fun writeU16(bytes: ByteArray, offset: Int, value: Int) = bytes.writeU16(offset, value)

/**
 * Blocks until count bytes arrive; an end of stream before that throws EOFException.
 */
internal fun InputStream.readExactly(count: Int): ByteArray {
    val bytes = readNBytes(count)
    if (bytes.size != count) {
        throw EOFException("Stream ended after ${bytes.size} of $count bytes")
    }
    return bytes
}

/**
 * Dotted-quad text to 4 bytes, e.g. "10.99.0.2"; anything else throws IllegalArgumentException.
 */
internal fun ipv4Bytes(address: String): ByteArray {
    val parts = address.trim().split('.').map { it.toInt() }
    require(parts.size == 4 && parts.all { it in 0..255 }) { "Not an IPv4 address: $address" }
    return ByteArray(4) { parts[it].toByte() }
}

internal fun isAllZero(bytes: ByteArray): Boolean = bytes.all { it == 0.toByte() }
