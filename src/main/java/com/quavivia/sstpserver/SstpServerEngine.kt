/*
 * Runs one SSTP session over a blocking input/output stream pair and returns a summary of how it
 * ended. serve first does the HTTP switch, then reads SSTP packets until end of stream, abort,
 * disconnect, the packet limit or an I/O error. Control packets get replies from handleControl,
 * and the first call connect request starts PPP. Data packets are decoded into PPP frames, passed
 * to the PPP session, and its reply frames are written back. Writes from the read loop and from
 * the session's packet emitter share writeLock and atomic outbound counters. finish snapshots the
 * PPP state, runs cleanup and notifies the listener.
 */
package com.quavivia.sstpserver

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * With the defaults, authentication goes to RejectAllPppAuthenticator and packets go to
 * NoopPacketGateway. An injectedPppSession is used instead of a new PppSessionEngine on each serve
 * call, and then no address lease is taken.
 */
class SstpServerEngine(
    private val config: SstpServerConfig = SstpServerConfig(),
    private val authenticator: PppAuthenticator = RejectAllPppAuthenticator,
    private val packetGateway: PacketGateway = NoopPacketGateway,
    private val listener: SstpServerListener = object : SstpServerListener {},
    private val injectedPppSession: PppSessionEngine? = null,
) {
    // Blocks for the whole session; ends with reason eof, abort, disconnect, packet_limit or
    // io_error, and rethrows any other Throwable.
    fun serve(input: InputStream, output: OutputStream): SstpSessionResult {
        val httpRequest = SstpHttpExchange.performSwitch(input, output)
        listener.onHttpRequest(httpRequest)

        var packetsIn = 0
        val packetsOut = AtomicInteger(0)
        var bytesIn = 0L
        val bytesOut = AtomicLong(0)
        var observedUsername: String? = null
        var pppStarted = false
        val writeLock = Any()
        // The lease is null when a session is injected, when no allocator is configured, or when
        // acquire returns null.
        val ipLease = if (injectedPppSession == null) config.ipAddressAllocator?.acquire() else null
        val pppSession = injectedPppSession ?: PppSessionEngine(
            config.ppp.withLease(ipLease),
            authenticator,
            packetGateway,
        )

        // Outgoing IPv4 packets are wrapped in SSTP data packets.
        pppSession.setPacketEmitter { payload ->
            val bytes = SstpPacketCodec.data(PppFrame(PppConstants.PROTOCOL_IP, payload)).toByteArray()
            // The lock keeps emitter frames from interleaving with frames the read loop is writing
            // at the same time.
            writeLock.synchronized {
                output.write(bytes)
                output.flush()
            }
            packetsOut.incrementAndGet()
            bytesOut.addAndGet(bytes.size.toLong())
        }

        try {
            while (true) {
                // End of stream here is a normal end ("eof"); other I/O failures fall through to
                // the outer io_error handler.
                val packet = try {
                    SstpPacketCodec.read(input)
                } catch (e: EOFException) {
                    return finish(pppSession, ipLease, "eof", packetsIn, packetsOut.get(), observedUsername, bytesIn, bytesOut.get())
                }

                packetsIn++
                bytesIn += packet.toByteArray().size.toLong()

                when (packet) {
                    is SstpControlPacket -> {
                        listener.onControlPacket(packet)
                        // Only call connect request, call disconnect and echo request produce a
                        // reply; other types give null and nothing is written.
                        val response = handleControl(packet)
                        if (response != null) {
                            writeLock.synchronized {
                                val bytes = response.toByteArray()
                                output.write(bytes)
                                output.flush()
                            }
                            packetsOut.incrementAndGet()
                            bytesOut.addAndGet(response.toByteArray().size.toLong())
                        }
                        // Call connect acked: start PPP negotiation once per session. The client
                        // sends call connected only after PPP authentication, so it starts nothing.
                        if (packet.messageType == SstpConstants.MSG_CALL_CONNECT_REQUEST && !pppStarted) {
                            pppStarted = true
                            // Each frame is written under the lock, and the frames are flushed
                            // together afterwards.
                            pppSession.initialFrames().forEach { frame ->
                                writeLock.synchronized {
                                    val bytes = SstpPacketCodec.data(frame).toByteArray()
                                    output.write(bytes)
                                    bytesOut.addAndGet(bytes.size.toLong())
                                }
                                packetsOut.incrementAndGet()
                            }
                            writeLock.synchronized { output.flush() }
                        }
                        // Any ack has already been written, so a disconnect gets its ack before
                        // the session ends.
                        when (packet.messageType) {
                            SstpConstants.MSG_CALL_ABORT -> {
                                return finish(pppSession, ipLease, "abort", packetsIn, packetsOut.get(), observedUsername, bytesIn, bytesOut.get())
                            }
                            SstpConstants.MSG_CALL_DISCONNECT -> {
                                return finish(pppSession, ipLease, "disconnect", packetsIn, packetsOut.get(), observedUsername, bytesIn, bytesOut.get())
                            }
                        }
                    }
                    is SstpDataPacket -> {
                        val incomingFrame = PppFrameCodec.decodePayload(packet.payload)
                        listener.onPppFrame(incomingFrame)
                        val username = ChapUsernameExtractor.extractFrom(incomingFrame)
                        // Only the first extracted username is kept and reported; finish still
                        // prefers the PPP snapshot's username.
                        if (username != null && observedUsername == null) {
                            observedUsername = username
                            listener.onUsername(username)
                        }
                        val responses = pppSession.handleFrame(incomingFrame)
                        responses.forEach { response ->
                            writeLock.synchronized {
                                val bytes = SstpPacketCodec.data(response).toByteArray()
                                output.write(bytes)
                                bytesOut.addAndGet(bytes.size.toLong())
                            }
                            packetsOut.incrementAndGet()
                        }
                        // The flush runs even when handleFrame returned no frames.
                        writeLock.synchronized { output.flush() }
                    }
                }

                // A limit of 0 or below turns this off; with a limit of 3, the session ends right
                // after the third packet is handled, with reason packet_limit.
                if (config.maxPacketsPerSession > 0 && packetsIn >= config.maxPacketsPerSession) {
                    return finish(pppSession, ipLease, "packet_limit", packetsIn, packetsOut.get(), observedUsername, bytesIn, bytesOut.get())
                }
            }
        } catch (e: IOException) {
            // Covers write and flush failures, and read failures other than end of stream.
            return finish(pppSession, ipLease, "io_error", packetsIn, packetsOut.get(), observedUsername, bytesIn, bytesOut.get())
        } catch (e: Throwable) {
            // Any other throwable releases resources but produces no result and no onSessionResult
            // call.
            cleanup(pppSession, ipLease)
            throw e
        }
    }

    private fun handleControl(packet: SstpControlPacket): SstpControlPacket? {
        return when (packet.messageType) {
            SstpConstants.MSG_CALL_CONNECT_REQUEST -> SstpPacketCodec.callConnectAck()
            SstpConstants.MSG_CALL_DISCONNECT -> SstpPacketCodec.disconnectAck()
            SstpConstants.MSG_ECHO_REQUEST -> SstpPacketCodec.echoResponse()
            else -> null
        }
    }

    // Every normal exit from serve goes through here, so cleanup and the listener callback happen
    // exactly once per ended session.
    private fun finish(
        pppSession: PppSessionEngine,
        ipLease: Ipv4AddressLease?,
        reason: String,
        packetsIn: Int,
        packetsOut: Int,
        observedUsername: String?,
        bytesIn: Long,
        bytesOut: Long,
    ): SstpSessionResult {
        val snapshot = pppSession.snapshot()
        val result = SstpSessionResult(
            reason = reason,
            packetsIn = packetsIn,
            packetsOut = packetsOut,
            username = snapshot.username ?: observedUsername,
            assignedIp = snapshot.assignedIp,
            authenticated = snapshot.authenticated,
            bytesIn = bytesIn,
            bytesOut = bytesOut,
        )
        // Cleanup runs before the listener sees the result, so the lease is already released when
        // onSessionResult is called.
        cleanup(pppSession, ipLease)
        listener.onSessionResult(result)
        return result
    }

    private fun cleanup(pppSession: PppSessionEngine, ipLease: Ipv4AddressLease?) {
        // Detaching the emitter first keeps the session from writing to this call's output after
        // it has ended.
        pppSession.setPacketEmitter(null)
        pppSession.closeGateway()
        ipLease?.close()
    }

    private fun PppSessionConfig.withLease(lease: Ipv4AddressLease?): PppSessionConfig {
        // Without a lease, the configured settings are used unchanged.
        return if (lease != null) copy(lease.address) else this
    }

    // Lets the lock object be used as writeLock.synchronized { ... }, with the block inlined
    // inside a monitor on that object.
    private inline fun Any.synchronized(block: () -> Unit) {
        synchronized(this) { block() }
    }
}
