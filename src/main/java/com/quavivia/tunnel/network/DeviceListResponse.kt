package com.quavivia.tunnel.network

/**
 * Device list response.
 */
data class DeviceListResponse(
    val devices: List<DeviceInfo>
)
