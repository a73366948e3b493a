package com.quavivia.sstpserver

/**
 * IPv4 protocol numbers the gateway handles.
 */
internal object IpProtocol {
    const val ICMP = 1
    const val TCP = 6
    const val UDP = 17
}
