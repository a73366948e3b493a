package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

/**
 * Device info returned after registration.
 */
data class RegisterDeviceResponse(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("cabinet_key") val cabinetKey: String,
    @SerializedName("tunnel_token") val tunnelToken: String,
    @SerializedName("relay_server") val relayServer: String,
    @SerializedName("relay_port") val relayPort: Int,
    @SerializedName("tunnel_port") val tunnelPort: Int
)
