/*
 * Describes a wireless ADB start result decoded by Gson: the relay endpoint plus separate proxy
 * ports for ADB, pairing and connecting.
 */
package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

/**
 * The relay port and all three proxy ports are non-null Ints; relay ID, relay host and message may
 * be null.
 */
data class WirelessAdbStartResponse(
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
    @SerializedName("pair_proxy_port")
    val pairProxyPort: Int,
    @SerializedName("connect_proxy_port")
    val connectProxyPort: Int,
    @SerializedName("remote_ready")
    val remoteReady: Boolean,
    val message: String?
)
