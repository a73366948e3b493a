/*
 * Passes each emitted connection state, in this fixed order, to the UI update, ADB status refresh,
 * disconnect toast, post-disconnect logout and pending wireless pairing.
 */
package com.quavivia.tunnel.ui

import com.quavivia.tunnel.service.TunnelService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.observeConnectionState(service: TunnelService) {
    service.connectionState.collectLatest { state ->
        updateConnectionUI(state)
        updateAdbStatus()
        showDisconnectToastIfNeeded(state)
        performLogoutAfterDisconnectIfNeeded(state)
        continuePendingWirelessPairingIfReady(state)
    }
}
