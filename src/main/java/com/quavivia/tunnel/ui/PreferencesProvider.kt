package com.quavivia.tunnel.ui

import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.data.PreferencesManager

/** Poskytuje PreferencesManager z inštancie aplikácie. */
internal object PreferencesProvider : () -> PreferencesManager {
    /**
     * Looked up on every call, so the application instance must already exist.
     */
    override fun invoke(): PreferencesManager = TunnelApplication.instance.preferencesManager
}
