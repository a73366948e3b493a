/*
 * Settings for one SSTP server engine: PPP session settings, an optional address allocator and a
 * per-session packet limit.
 */
package com.quavivia.sstpserver

data class SstpServerConfig(
    val ppp: PppSessionConfig = PppSessionConfig(),
    val ipAddressAllocator: Ipv4AddressAllocator? = null,
    val maxPacketsPerSession: Int = 0,
)
