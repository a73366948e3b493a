/*
 * Immutable copy of PPP session progress, returned by PppSessionEngine.snapshot().
 */
package com.quavivia.sstpserver

data class PppSessionSnapshot(
    val localLcpOpened: Boolean,
    val peerLcpOpened: Boolean,
    val authenticated: Boolean,
    val ipcpOpened: Boolean,
    val username: String?,
    val assignedIp: String?,
)
