/*
 * Parsed MS-CHAPv2 response fields, carried together with the claimed username.
 */
package com.quavivia.sstpserver

internal data class MsChapV2Response(
    val peerChallenge: ByteArray,
    val ntResponse: ByteArray,
    val flags: Int,
    val username: String,
)
