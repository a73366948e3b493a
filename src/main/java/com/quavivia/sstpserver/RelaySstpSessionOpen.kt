/*
 * Carries the identifiers, relay address and one-time token that the relay hello frame needs.
 */
package com.quavivia.sstpserver

data class RelaySstpSessionOpen(
    val sessionId: String,
    val leaseId: String,
    val gatewayId: String,
    val deviceId: String,
    val middleDataHost: String,
    val middleDataPort: Int,
    val oneTimeToken: String,
)
