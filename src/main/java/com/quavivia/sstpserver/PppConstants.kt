/*
 * Numeric codes for PPP framing, protocol numbers, and the packet codes and option types of LCP,
 * IPCP, PAP and CHAP, kept as plain Int constants.
 */
package com.quavivia.sstpserver

internal object PppConstants {
    /**
     * Address byte 0xff and control byte 0x03 read as one 16-bit value.
     */
    const val HDLC_HEADER = 0xff03
    const val FRAME_DELIMITER = 0x7e
    /**
     * Inside a frame, a delimiter or escape byte is sent as 0x7d followed by the byte XORed with
     * 0x20; e.g. 0x7e becomes 0x7d 0x5e.
     */
    const val CONTROL_ESCAPE = 0x7d
    const val ESCAPE_XOR = 0x20
    /**
     * FCS-16 starts at 0xffff, and running it over a frame together with its received FCS ends at
     * 0xf0b8 when the frame is intact.
     */
    const val INIT_FCS16 = 0xffff
    const val GOOD_FCS16 = 0xf0b8

    const val PROTOCOL_IP = 0x0021
    const val PROTOCOL_IPV6 = 0x0057
    const val PROTOCOL_PAP = 0xc023
    const val PROTOCOL_LCP = 0xc021
    const val PROTOCOL_CHAP = 0xc223
    const val PROTOCOL_EAP = 0xc227
    const val PROTOCOL_IPCP = 0x8021
    const val PROTOCOL_IPV6CP = 0x8057

    const val LCP_CONFIGURE_REQUEST = 1
    const val LCP_CONFIGURE_ACK = 2
    const val LCP_CONFIGURE_NAK = 3
    const val LCP_CONFIGURE_REJECT = 4
    const val LCP_TERMINATE_REQUEST = 5
    const val LCP_TERMINATE_ACK = 6
    const val LCP_PROTOCOL_REJECT = 8
    const val LCP_ECHO_REQUEST = 9
    const val LCP_ECHO_REPLY = 10

    const val LCP_OPTION_MRU = 1
    const val LCP_OPTION_AUTH_PROTOCOL = 3
    const val LCP_OPTION_MAGIC_NUMBER = 5

    const val IPCP_CONFIGURE_REQUEST = 1
    const val IPCP_CONFIGURE_ACK = 2
    const val IPCP_CONFIGURE_NAK = 3
    /**
     * IPCP option numbers are separate from the LCP option numbers, so both sets can use the value
     * 3.
     */
    const val IPCP_OPTION_IP_ADDRESS = 3
    const val IPCP_OPTION_PRIMARY_DNS = 129
    const val IPCP_OPTION_SECONDARY_DNS = 131

    const val PAP_AUTHENTICATE_REQUEST = 1
    const val PAP_AUTHENTICATE_ACK = 2
    const val PAP_AUTHENTICATE_NAK = 3

    const val CHAP_CHALLENGE = 1
    const val CHAP_RESPONSE = 2
    const val CHAP_SUCCESS = 3
    const val CHAP_FAILURE = 4
    /**
     * Algorithm byte that selects MS-CHAPv2 when CHAP is negotiated.
     */
    const val CHAP_ALGORITHM_MS_CHAP_V2 = 0x81
}
