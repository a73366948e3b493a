/*
 * Re-runs updateAdbStatus on every adbForwarding emission and ignores the emitted value itself.
 */
package com.quavivia.tunnel.ui

import com.quavivia.tunnel.service.TunnelService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.observeAdbForwarding(service: TunnelService) {
    service.adbForwarding.collectLatest {
        updateAdbStatus()
    }
}
