package com.quavivia.tunnel.network

/**
 * Generic API response wrapper with code, msg and data.
 */
data class ApiResponse(
    val code: Int,
    val msg: String?,
    val data: Any?
)
