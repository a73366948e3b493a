package com.quavivia.sstpserver

/**
 * TCP header flag bits, the same values as TcpSegment's FLAG_ constants.
 */
internal object TcpFlags {
    const val FIN = TcpSegment.FLAG_FIN
    const val SYN = TcpSegment.FLAG_SYN
    const val RST = TcpSegment.FLAG_RST
    const val PSH = TcpSegment.FLAG_PSH
    const val ACK = TcpSegment.FLAG_ACK
}
