/*
 * Gateway that drops every IPv4 packet and returns nothing.
 */
package com.quavivia.sstpserver

object NoopPacketGateway : PacketGateway {
    override fun handleIpv4Packet(packet: ByteArray): List<ByteArray> = emptyList()
}
