/*
 * Outcome of an authentication attempt; message defaults according to accepted.
 */
package com.quavivia.sstpserver

data class PppAuthenticationResult(
    val accepted: Boolean,
    val username: String? = null,
    val message: String = if (accepted) "Access granted" else "Authentication failed",
)
