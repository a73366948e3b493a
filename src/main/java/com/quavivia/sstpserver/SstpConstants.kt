/*
 * Fixed numbers for the SSTP wire format: header size, the version byte every packet carries, data
 * and control flag values, control message types, attribute identifiers and the hash protocol
 * identifiers used in crypto binding requests.
 */
package com.quavivia.sstpserver

object SstpConstants {
    const val HEADER_SIZE = 4
    const val VERSION = 0x10
    /**
     * This is the largest value the 16-bit length field can hold, and the serialisers reject
     * anything longer.
     */
    const val MAX_PACKET_LENGTH = 0xffff

    const val FLAG_DATA = 0x00
    const val FLAG_CONTROL = 0x01

    const val MSG_CALL_CONNECT_REQUEST = 0x0001
    const val MSG_CALL_CONNECT_ACK = 0x0002
    const val MSG_CALL_CONNECT_NAK = 0x0003
    const val MSG_CALL_CONNECTED = 0x0004
    const val MSG_CALL_ABORT = 0x0005
    const val MSG_CALL_DISCONNECT = 0x0006
    const val MSG_CALL_DISCONNECT_ACK = 0x0007
    const val MSG_ECHO_REQUEST = 0x0008
    const val MSG_ECHO_RESPONSE = 0x0009

    const val ATTR_ENCAPSULATED_PROTOCOL_ID = 0x01
    const val ATTR_STATUS_INFO = 0x02
    const val ATTR_CRYPTO_BINDING = 0x03
    const val ATTR_CRYPTO_BINDING_REQ = 0x04

    const val CERT_HASH_PROTOCOL_SHA1 = 0x01
    const val CERT_HASH_PROTOCOL_SHA256 = 0x02
}
