/*
 * Common base for SSTP packets, each serialising itself to bytes.
 */
package com.quavivia.sstpserver

sealed class SstpPacket {
    abstract fun toByteArray(): ByteArray
}
