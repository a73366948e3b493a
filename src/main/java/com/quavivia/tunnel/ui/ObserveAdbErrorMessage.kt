/*
 * Re-runs updateAdbStatus on every adbErrorMessage emission and ignores the emitted value itself.
 */
package com.quavivia.tunnel.ui

import com.quavivia.tunnel.service.TunnelService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.observeAdbErrorMessage(service: TunnelService) {
    service.adbErrorMessage.collectLatest {
        updateAdbStatus()
    }
}
