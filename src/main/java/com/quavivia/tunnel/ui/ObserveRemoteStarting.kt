/*
 * Tracks the remote-start flag and refreshes the status detail, connection UI and ADB status
 * whenever the flag changes.
 */
package com.quavivia.tunnel.ui

import com.quavivia.tunnel.R
import com.quavivia.tunnel.service.TunnelService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.observeRemoteStarting(service: TunnelService) {
    service.remoteStarting.collectLatest { starting ->
        remoteStartInProgress = starting
        // A non-blank latest status message takes priority over the starting text; with neither,
        // the detail text is cleared.
        binding.tvStatusDetail.text = when {
            latestStatusMessage.isNotBlank() -> latestStatusMessage
            starting -> getString(R.string.status_starting_remote)
            else -> ""
        }
        updateConnectionUI(service.connectionState.value)
        updateAdbStatus()
    }
}
