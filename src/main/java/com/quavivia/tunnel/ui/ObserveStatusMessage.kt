/*
 * Shows each status message in the detail view, possibly with a toast.
 */
package com.quavivia.tunnel.ui

import com.quavivia.tunnel.service.TunnelService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.observeStatusMessage(service: TunnelService) {
    service.statusMessage.collectLatest { message ->
        latestStatusMessage = message
        binding.tvStatusDetail.text = message
        showRemoteStatusToastIfNeeded(message)
    }
}
