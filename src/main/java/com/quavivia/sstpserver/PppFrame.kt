/*
 * Decoded PPP protocol number, payload, and whether an address-control header was present.
 */
package com.quavivia.sstpserver

data class PppFrame(
    val protocol: Int,
    val payload: ByteArray,
    val hasAddressControl: Boolean = true,
)
