/*
 * Carries a login token from JSON with an optional URL, target path and expiry string; only the
 * token is non-null.
 */
package com.quavivia.tunnel.network

import com.google.gson.annotations.SerializedName

data class WebLoginTicketResponse(
    @SerializedName("login_token")
    val loginToken: String,
    @SerializedName("login_url")
    val loginUrl: String?,
    @SerializedName("target_path")
    val targetPath: String?,
    @SerializedName("expires_at")
    val expiresAt: String?
)
