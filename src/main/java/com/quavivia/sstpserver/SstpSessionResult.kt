/*
 * Summary of one ended session; username, assignedIp and authenticated come from the PPP snapshot.
 */
package com.quavivia.sstpserver

data class SstpSessionResult(
    val reason: String,
    val packetsIn: Int,
    val packetsOut: Int,
    val username: String? = null,
    val assignedIp: String? = null,
    val authenticated: Boolean = false,
    val bytesIn: Long = 0L,
    val bytesOut: Long = 0L,
)
