package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

/**
 * Device information.
 */
data class DeviceInfo(
    @SerializedName("device_id") val deviceId: String,
    val name: String,
    val model: String,
    @SerializedName("android_version") val androidVersion: String,
    @SerializedName("is_online") val isOnline: Boolean,
    @SerializedName("tunnel_connected") val tunnelConnected: Boolean,
    @SerializedName("is_owner") val isOwner: Boolean,
    val permission: String
)
