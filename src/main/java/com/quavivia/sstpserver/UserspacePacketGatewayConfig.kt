/*
 * Holds fixed default settings for UDP, TCP and IPv4 handling in one immutable data class, so a
 * variant can be built with copy() by overriding only the fields that differ.
 */
package com.quavivia.sstpserver

/**
 * The constructor checks no values, so pairs such as the minimum and maximum retransmission
 * timeouts are not kept in order here. The products work out to 4 * 1024 = 4096 and 2 * 1024 *
 * 1024 = 2,097,152.
 */
data class UserspacePacketGatewayConfig(
    val udpTimeoutMs: Int = 1_500,
    val udpIdleTimeoutMs: Long = 60_000,
    val udpReceiveBufferBytes: Int = 4 * 1024,
    val udpMaxFlows: Int = 1_024,
    val tcpConnectTimeoutMs: Int = 3_000,
    val tcpReadTimeoutMs: Int = 500,
    val tcpRetransmissionTimeoutMs: Long = 1_000,
    val tcpMinRetransmissionTimeoutMs: Long = 50,
    val tcpMaxRetransmissionTimeoutMs: Long = 60_000,
    val tcpClockGranularityMs: Long = 10,
    val tcpMss: Int = 1200,
    val tcpWindowSize: Int = 65_535,
    val tcpWindowScale: Int = 4,
    val tcpInitialCwndSegments: Int = 10,
    val tcpMaxCwndSegments: Int = 512,
    val tcpMaxOutOfOrderBytes: Int = 64 * 1024,
    val tcpMaxPendingRemoteBytes: Int = 2 * 1024 * 1024,
    val maxTcpReadBytes: Int = 64 * 1024,
    val tcpBlackHoleProbingEnabled: Boolean = true,
    val tcpBlackHoleRtoThreshold: Int = 2,
    val tcpBlackHoleMtuStepBytes: Int = 128,
    val tcpBlackHoleMinMtu: Int = 576,
    val ipv4PathMtu: Int = 1_280,
    val ipv4FragmentTimeoutMs: Long = 30_000,
    val ipv4MaxFragmentedPackets: Int = 256,
    val ipv4MaxReassemblyBytes: Int = 65_535,
    val defaultTtl: Int = 64,
)
