package com.quavivia.sstpserver

// Closes and selects UDP flows that were last used before the cutoff
internal class UdpFlowExpiryFilter(private val cutoff: Long) :
    (MutableMap.MutableEntry<UserspacePacketGateway.UdpFlowKey, UserspacePacketGateway.UdpFlow>) -> Boolean {
    override fun invoke(
        entry: MutableMap.MutableEntry<UserspacePacketGateway.UdpFlowKey, UserspacePacketGateway.UdpFlow>,
    ): Boolean {
        // Expired flows are closed before true is returned, so callers removing matched entries
        // never drop an open flow.
        val expired = entry.value.lastUsedAt < cutoff
        if (expired) {
            entry.value.close()
        }
        return expired
    }
}
