package com.quavivia.tunnel.network

/**
 * Login response.
 */
data class LoginResponse(
    val token: String,
    val uid: String,
    val phone: String?,
    val username: String?
)
