/*
 * Carries a device's relay tunnel status, decoded by Gson from JSON whose snake_case keys the
 * annotations map onto these properties.
 */
package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

/**
 * Heartbeat age and heartbeat timeout are both in milliseconds.
 */
data class RelayTunnelStatusResponse(
    @SerializedName("device_id")
    val deviceId: String,
    val connected: Boolean,
    val healthy: Boolean,
    val status: String?,
    @SerializedName("adb_proxy_port")
    val adbProxyPort: Int?,
    @SerializedName("adb_active")
    val adbActive: Boolean?,
    @SerializedName("heartbeat_age_ms")
    val heartbeatAgeMs: Long?,
    @SerializedName("heartbeat_timeout_ms")
    val heartbeatTimeoutMs: Long?
)
