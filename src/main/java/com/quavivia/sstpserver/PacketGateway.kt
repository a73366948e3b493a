/*
 * Gateway contract where only handleIpv4Packet must be implemented; draining, the emitter setter
 * and close default to doing nothing.
 */
package com.quavivia.sstpserver

interface PacketGateway : AutoCloseable {
    fun handleIpv4Packet(packet: ByteArray): List<ByteArray>

    fun drainPendingIpv4Packets(): List<ByteArray> = emptyList()

    fun setPacketEmitter(emitter: ((ByteArray) -> Unit)?) {}

    override fun close() {
    }
}
