package com.quavivia.tunnel.ui

import com.quavivia.tunnel.network.ApiClient

/** Provides the shared ApiClient instance. */
internal object ApiClientProvider : () -> ApiClient {
    /**
     * Resolves the shared instance on every call rather than capturing it once.
     */
    override fun invoke(): ApiClient = ApiClient.getInstance()
}
