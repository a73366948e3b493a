/*
 * Holds the addresses, names, MRU, magic number and authentication settings for a PPP session,
 * with a default for each.
 */
package com.quavivia.sstpserver

data class PppSessionConfig(
    val clientIp: String = "10.99.0.2",
    val dnsServer: String = "8.8.8.8",
    val secondaryDnsServer: String? = null,
    val serverName: String = "vpn-gateway",
    val mru: Int = 1280,
    val serverMagic: Int = 0x5053434C,
    val authProtocol: PppAuthProtocol = PppAuthProtocol.NONE,
    val chapChallenge: ByteArray? = null,
) {
    /**
     * Construction throws IllegalArgumentException when the MRU is outside 576 to 65535 or a given
     * challenge is not 16 bytes.
     */
    init {
        require(mru in 576..65535) {
            "PPP MRU must be between 576 and 65535"
        }
        if (chapChallenge != null) {
            require(chapChallenge.size == 16) {
                "MS-CHAPv2 challenge must be 16 bytes"
            }
        }
    }
}
