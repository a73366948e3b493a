package com.quavivia.sstpserver

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands each session its own client address from firstAddress to lastAddress, both included. The
 * lowest free address is taken; closing the lease frees it. Safe to share between sessions.
 */
class Ipv4AddressAllocator(
    firstAddress: String = "10.99.0.2",
    lastAddress: String = "10.99.0.254",
) {
    private val first = ipv4Bytes(firstAddress).u32be(0)
    private val last = ipv4Bytes(lastAddress).u32be(0)
    private val leased = HashSet<Long>()

    init {
        require(first <= last) { "Empty IPv4 range: $firstAddress - $lastAddress" }
    }

    /**
     * Throws IllegalStateException when every address is leased.
     */
    @Synchronized
    fun acquire(): Ipv4AddressLease {
        val value = (first..last).firstOrNull { it !in leased }
            ?: throw IllegalStateException("No free IPv4 address left")
        leased += value
        val address = InetAddress.getByAddress(ByteArray(4).also { it.writeU32(0, value) }).hostAddress
        return Ipv4AddressLease(address) { release(value) }
    }

    @Synchronized
    private fun release(value: Long) {
        leased -= value
    }
}

/**
 * One leased address; close gives it back once, later calls do nothing.
 */
class Ipv4AddressLease internal constructor(
    val address: String,
    private val onClose: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            onClose()
        }
    }
}
