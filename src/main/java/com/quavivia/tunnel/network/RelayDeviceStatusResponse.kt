/*
 * Carries one device's status report, with Gson mapping the snake_case JSON keys onto these
 * properties.
 */
package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

/**
 * Both stream lists are nullable, so callers must handle a missing list as well as an empty one.
 */
data class RelayDeviceStatusResponse(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("remote_ready") val remoteReady: Boolean,
    val status: String,
    val streams: List<String>?,
    @SerializedName("required_streams") val requiredStreams: List<String>?
)
