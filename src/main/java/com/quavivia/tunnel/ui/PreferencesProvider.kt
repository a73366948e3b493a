package com.quavivia.tunnel.ui

import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.data.PreferencesManager

/** Provides the PreferencesManager of the application instance. */
internal object PreferencesProvider : () -> PreferencesManager {
    /**
     * Looked up on every call, so the application instance must already exist.
     */
    override fun invoke(): PreferencesManager = TunnelApplication.instance.preferencesManager
}
