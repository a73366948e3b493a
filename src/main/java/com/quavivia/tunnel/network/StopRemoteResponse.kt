/*
 * Holds a device's stop result from Gson-mapped JSON; relay ID, proxy port and message may be
 * null.
 */
package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

data class StopRemoteResponse(
    @SerializedName("device_id")
    val deviceId: String,
    val status: String,
    @SerializedName("relay_id")
    val relayId: String?,
    @SerializedName("adb_proxy_port")
    val adbProxyPort: Int?,
    val message: String?
)
