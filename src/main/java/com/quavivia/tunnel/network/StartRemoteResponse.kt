/*
 * Models a reply to starting remote access for a device: the relay endpoint, the ADB proxy port,
 * whether remote use is ready, and an optional message.
 */
package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

data class StartRemoteResponse(
    @SerializedName("device_id")
    val deviceId: String,
    val status: String,
    @SerializedName("relay_id")
    val relayId: String?,
    @SerializedName("relay_host")
    val relayHost: String?,
    @SerializedName("relay_port")
    val relayPort: Int,
    @SerializedName("adb_proxy_port")
    val adbProxyPort: Int,
    @SerializedName("remote_ready")
    val remoteReady: Boolean,
    val message: String?
)
