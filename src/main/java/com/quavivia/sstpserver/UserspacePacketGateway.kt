/*
 * Turns IPv4 packets from a tunnel client into host socket traffic and builds the IPv4 packets
 * that go back to that client. handleIpv4Packet parses each packet and reassembles fragments. It
 * answers ICMP echo locally and applies ICMP fragmentation-needed to TCP sessions. UDP is relayed
 * through one DatagramSocket per client/remote pair, each with a daemon reader thread. TCP is
 * terminated by a user-space endpoint per connection that relays bytes over a java.net.Socket,
 * with retransmission, SACK, timestamps and congestion control. Replies made on the caller's
 * thread are returned; packets made on background threads go to the emitter set by
 * setPacketEmitter, or into a queue that drainPendingIpv4Packets empties when no emitter is set.
 * Methods ending in Locked expect the caller to hold the session's monitor.
 */
package com.quavivia.sstpserver

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Implements PacketGateway. All state lives in the instance, and close() tears down every flow,
 * session and buffered packet it holds.
 */
class UserspacePacketGateway(
    private val config: UserspacePacketGatewayConfig = UserspacePacketGatewayConfig(),
) : PacketGateway {
    /**
     * Key of a UDP flow, taken from the client's packet: the client endpoint plus the remote
     * endpoint it addressed. Inbound datagrams are relayed only when they come from the remote
     * half of this key.
     */
    internal data class UdpFlowKey(
        val clientAddress: InetAddress,
        val clientPort: Int,
        val remoteAddress: InetAddress,
        val remotePort: Int,
    )

    /**
     * Binds one host DatagramSocket to an ephemeral port for one key. lastUsedAt is written by
     * both the sending path and the reader thread, which is why it is volatile; it drives idle
     * expiry and least-recently-used eviction.
     */
    internal data class UdpFlow(
        val key: UdpFlowKey,
        val socket: DatagramSocket,
        val running: AtomicBoolean = AtomicBoolean(true),
        @Volatile var lastUsedAt: Long = System.currentTimeMillis(),
        @Volatile var thread: Thread? = null,
    ) {
        /**
         * Clearing running before closing the socket makes the reader loop exit once the blocked
         * receive fails.
         */
        fun close() {
            running.set(false)
            socket.close()
        }
    }

    /**
     * Same orientation as UdpFlowKey. The ICMP fragmentation-needed path builds this key from the
     * quoted header with source and destination swapped.
     */
    private data class TcpSessionKey(
        val clientAddress: InetAddress,
        val clientPort: Int,
        val remoteAddress: InetAddress,
        val remotePort: Int,
    )

    /**
     * State of one relayed TCP connection. Sequence numbers are unsigned 32-bit values held in
     * Long and masked with 0xFFFF_FFFF. serverNextSequence is the next byte sent to the client.
     * clientNextSequence is the next byte expected from the client and the ACK number of every
     * reply. pendingRemoteData holds bytes read from the remote socket but not yet sent.
     * unackedSegments is keyed by start sequence and iterates in insertion order.
     */
    private data class TcpSession(
        val key: TcpSessionKey,
        val socket: Socket,
        val synSequence: Long,
        var serverNextSequence: Long,
        var clientNextSequence: Long,
        var congestionWindowBytes: Int,
        var pathMtu: Int,
        var effectiveMss: Int,
        val clientMss: Int?,
        val sackPermitted: Boolean,
        val windowScalePermitted: Boolean,
        val clientWindowScale: Int,
        val serverWindowScale: Int,
        val timestampPermitted: Boolean,
        var lastClientTimestamp: Long?,
        var clientReceiveWindowBytes: Int,
        var retransmissionTimeoutMs: Long,
        val running: AtomicBoolean = AtomicBoolean(true),
        val pendingRemoteData: ArrayDeque<ByteArray> = ArrayDeque(),
        val outOfOrderClientSegments: TreeMap<Long, ByteArray> = TreeMap(),
        val unackedSegments: LinkedHashMap<Long, SentTcpPacket> = LinkedHashMap(),
        var pendingRemoteBytes: Int = 0,
        var outOfOrderBytes: Int = 0,
        var duplicateAckCount: Int = 0,
        var lastAckNumber: Long = 0,
        var remoteFinPending: Boolean = false,
        var remoteFinSent: Boolean = false,
        var blackHoleProbeCount: Int = 0,
        var smoothedRttMs: Double? = null,
        var rttVarianceMs: Double? = null,
        @Volatile var readerThread: Thread? = null,
    ) {
        // Applies the client's window shift to the raw window field. For example, 1024 with scale
        // 7 gives 131072 bytes. The shift is clamped to 0..14 and the result is capped at
        // Int.MAX_VALUE. clientWindowScale is 0 when the client offered no scaling, so the raw
        // value is used unchanged.
        fun updateClientReceiveWindow(windowSize: Int) {
            clientReceiveWindowBytes = ((windowSize.toLong() shl clientWindowScale.coerceIn(0, MAX_TCP_WINDOW_SCALE))
                .coerceAtMost(Int.MAX_VALUE.toLong())).toInt()
        }

        // Returns the smaller of the congestion window and the client window, each minus bytes in
        // flight. For example, cwnd 14600, receive window 8000 and 5000 unacked bytes give
        // min(9600, 3000) = 3000. In-flight bytes are counted in sequence space, so an unacked SYN
        // or FIN counts as 1.
        fun availableSendWindow(): Int {
            val unackedBytes = unackedSegments.values.sumOf { it.length }
            return min(
                max(0, congestionWindowBytes - unackedBytes),
                max(0, clientReceiveWindowBytes - unackedBytes),
            )
        }

        // Records a sent segment so it can be retransmitted. A bare ACK has sequence length 0 and
        // is not tracked. An entry with the same start sequence is replaced.
        fun rememberUnacked(
            sequence: Long,
            length: Int,
            flags: Int,
            payload: ByteArray,
            packet: ByteArray,
        ) {
            // SYN and FIN each occupy one sequence number.
            val sequenceLength = length + if ((flags and (TcpFlags.SYN or TcpFlags.FIN)) != 0) 1 else 0
            if (sequenceLength <= 0) {
                return
            }

            unackedSegments[sequence] =
                SentTcpPacket(
                    startSequence = sequence,
                    length = sequenceLength,
                    flags = flags,
                    payload = payload,
                    packet = packet,
                )
        }

        // Removes every tracked segment whose end is at or before ackNumber in modular order. Take
        // a segment covering 1000..1500. Ack 1500 gives delta 0 and removes it, and ack 2000 gives
        // delta 500, which also removes it. Ack 1400 wraps the delta to about 4.29e9, so the
        // segment is kept. Samples come out in send order because the map keeps insertion order.
        fun removeAcked(
            ackNumber: Long,
            currentTimeMs: Long,
        ): AckResult {
            var ackedBytes = 0
            val rttSamples = mutableListOf<Long>()
            val iterator = unackedSegments.iterator()
            while (iterator.hasNext()) {
                val (_, packet) = iterator.next()
                if (packet.endSequence == ackNumber ||
                    ((ackNumber - packet.endSequence) and 0xFFFF_FFFFL) < 0x8000_0000L
                ) {
                    ackedBytes += packet.length
                    // Only segments never retransmitted yield RTT samples, since an ACK for a
                    // resent segment cannot be matched to one transmission. Samples are floored at
                    // 1 ms.
                    if (packet.retransmissions == 0 && packet.length > 0) {
                        rttSamples += max(currentTimeMs - packet.sentAt, 1L)
                    }
                    iterator.remove()
                }
            }
            return AckResult(ackedBytes = ackedBytes, rttSamplesMs = rttSamples)
        }

        // Reports at most four buffered out-of-order ranges, in ascending numeric order of start
        // sequence. Each block ends at start plus size, masked to 32 bits. Adjacent buffered
        // segments are reported as separate blocks.
        fun sackBlocksForClient(): List<TcpSackBlock> =
            outOfOrderClientSegments.entries.take(4).map {
                TcpSackBlock(it.key, (it.key + it.value.size) and 0xFFFF_FFFFL)
            }

        // Clearing running stops the reader thread's loops. Closing the socket makes a blocked
        // read fail, so the reader wakes up.
        fun closeQuietly() {
            running.set(false)
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }

    /**
     * length is in sequence space: payload size, plus one for SYN or FIN. packet holds the last
     * bytes put on the wire and is replaced on each refresh. sacked excludes the segment from
     * timeout retransmission and from fast retransmit.
     */
    private data class SentTcpPacket(
        val startSequence: Long,
        val length: Int,
        val flags: Int,
        val payload: ByteArray,
        var packet: ByteArray,
        var sentAt: Long = System.currentTimeMillis(),
        var retransmissions: Int = 0,
        var sacked: Boolean = false,
    ) {
        /**
         * Wraps modulo 2^32. For example, start 0xFFFF_FFF0 with length 32 ends at 0x10.
         */
        val endSequence: Long
            get() = (startSequence + length) and 0xFFFF_FFFFL
    }

    private data class AckResult(
        val ackedBytes: Int,
        val rttSamplesMs: List<Long>,
    )

    /**
     * Shared between the caller's thread and the per-flow reader threads, hence concurrent maps.
     */
    private val udpFlows = ConcurrentHashMap<UdpFlowKey, UdpFlow>()
    private val tcpSessions = ConcurrentHashMap<TcpSessionKey, TcpSession>()
    /**
     * Holds packets that background threads produced while no emitter was set. They are already
     * fragmented to the path MTU.
     */
    private val pendingPackets = ConcurrentLinkedQueue<ByteArray>()
    private val fragmentReassembler = Ipv4FragmentReassembler(config)

    /**
     * Read by reader threads and replaced by setPacketEmitter from another thread.
     */
    @Volatile
    private var packetEmitter: ((ByteArray) -> Unit)? = null

    /**
     * Unparseable packets are dropped. Idle UDP flows and stale fragment sets are purged on every
     * incoming packet. A fragment yields nothing until its datagram is complete, and then the
     * whole datagram is dispatched.
     */
    override fun handleIpv4Packet(packet: ByteArray): List<ByteArray> {
        val parsed = Ipv4Packet.parse(packet) ?: return emptyList()
        cleanupExpiredUdpFlows()
        fragmentReassembler.cleanup(now())
        val reassembled =
            if (parsed.isFragment) {
                fragmentReassembler.add(parsed, now()) ?: return emptyList()
            } else {
                parsed
            }
        val immediateResponses =
            when (reassembled.protocol) {
                IpProtocol.ICMP -> handleIcmp(reassembled)
                IpProtocol.UDP -> handleUdp(reassembled)
                IpProtocol.TCP -> handleTcp(reassembled)
                else -> emptyList()
            }
        // Immediate replies are fragmented to the path MTU. Anything queued by background threads
        // is appended, so a caller without an emitter still receives it.
        return fragmentIpv4Packets(immediateResponses) + drainPendingIpv4Packets()
    }

    /**
     * Polls until the concurrent queue is empty. Packets added by other threads during the drain
     * may be included.
     */
    override fun drainPendingIpv4Packets(): List<ByteArray> {
        val packets = mutableListOf<ByteArray>()
        while (true) {
            val packet = pendingPackets.poll() ?: return packets
            packets += packet
        }
    }

    /**
     * Does not clear the emitter. The reader threads see running=false or a closed socket and
     * leave their loops.
     */
    override fun close() {
        udpFlows.values.forEach(UdpFlow::close)
        udpFlows.clear()
        tcpSessions.values.forEach(TcpSession::closeQuietly)
        tcpSessions.clear()
        pendingPackets.clear()
        fragmentReassembler.clear()
    }

    /**
     * Collects fragments per datagram identity (source, destination, protocol, identification).
     * Every method synchronizes on the reassembler.
     */
    private class Ipv4FragmentReassembler(
        private val config: UserspacePacketGatewayConfig,
    ) {
        private val entries = LinkedHashMap<Ipv4FragmentKey, Ipv4FragmentEntry>()

        @Synchronized
        fun add(
            fragment: Ipv4Packet,
            currentTimeMs: Long,
        ): Ipv4Packet? {
            // A packet that is not a fragment passes through untouched.
            if (!fragment.isFragment) {
                return fragment
            }
            // Fragment offsets count 8-byte units, so every non-final fragment must carry a
            // multiple of 8 bytes. A 1481-byte middle fragment is rejected.
            if (fragment.moreFragments && fragment.payload.size % IPV4_FRAGMENT_ALIGNMENT != 0) {
                return null
            }
            // Rejects a fragment that would extend past the reassembly limit before any entry is
            // created for it.
            if (fragment.fragmentOffset + fragment.payload.size > config.ipv4MaxReassemblyBytes) {
                return null
            }

            cleanup(currentTimeMs)
            val key =
                Ipv4FragmentKey(
                    source = fragment.source,
                    destination = fragment.destination,
                    protocol = fragment.protocol,
                    identification = fragment.identification,
                )
            // At capacity, a new datagram evicts the entry with the oldest lastSeenAt, found by a
            // linear scan, rather than the first one inserted.
            if (!entries.containsKey(key) && entries.size >= config.ipv4MaxFragmentedPackets) {
                val eldestKey = entries.entries.minByOrNull { it.value.lastSeenAt }?.key
                if (eldestKey != null) {
                    entries.remove(eldestKey)
                }
            }
            // The first fragment seen becomes the header template, and it need not be the one at
            // offset 0.
            val entry = entries.getOrPut(key) { Ipv4FragmentEntry(fragment, currentTimeMs) }
            val reassembled = entry.add(fragment, currentTimeMs, config.ipv4MaxReassemblyBytes)
            // An invalid entry is dropped, so later fragments with the same identity start a fresh
            // entry.
            if (entry.invalid) {
                entries.remove(key)
                return null
            }
            if (reassembled != null) {
                entries.remove(key)
            }
            return reassembled
        }

        @Synchronized
        fun cleanup(currentTimeMs: Long) {
            // lastSeenAt is refreshed by every fragment, so the timeout counts from the most
            // recent fragment, not the first.
            entries.entries.removeIf { currentTimeMs - it.value.lastSeenAt > config.ipv4FragmentTimeoutMs }
        }

        @Synchronized
        fun clear() {
            entries.clear()
        }
    }

    private data class Ipv4FragmentKey(
        val source: InetAddress,
        val destination: InetAddress,
        val protocol: Int,
        val identification: Int,
    )

    /**
     * Holds one datagram's fragments keyed by byte offset. Once invalid, it refuses every further
     * fragment.
     */
    private class Ipv4FragmentEntry(
        private val template: Ipv4Packet,
        currentTimeMs: Long,
    ) {
        private val fragments = TreeMap<Int, ByteArray>()
        private var bufferedBytes = 0
        /**
         * Stays null until the fragment with moreFragments cleared arrives, since only that
         * fragment reveals the total size.
         */
        private var totalPayloadSize: Int? = null
        var lastSeenAt: Long = currentTimeMs
            private set
        var invalid: Boolean = false
            private set

        fun add(
            fragment: Ipv4Packet,
            currentTimeMs: Long,
            maxBytes: Int,
        ): Ipv4Packet? {
            if (invalid) {
                return null
            }
            lastSeenAt = currentTimeMs
            val start = fragment.fragmentOffset
            val end = start + fragment.payload.size
            if (end > maxBytes) {
                invalid = true
                return null
            }
            // Any overlap invalidates the whole datagram, even an identical retransmitted
            // fragment.
            if (fragments.any { (existingStart, bytes) ->
                    overlaps(start, end, existingStart, existingStart + bytes.size)
                }
            ) {
                invalid = true
                return null
            }

            fragments[start] = fragment.payload
            bufferedBytes += fragment.payload.size
            if (!fragment.moreFragments) {
                totalPayloadSize = end
            }
            // Guards against a total that grows past the limit through many small, non-overlapping
            // fragments.
            if (bufferedBytes > maxBytes) {
                invalid = true
                return null
            }

            // Assembly is tried after every fragment once the total is known, and a gap just
            // returns null and keeps waiting. For example, fragments at 0 (1480 bytes) and 2960
            // (last, 500 bytes) give a total of 3460. The second loop step sees offset 2960
            // instead of 1480 and returns null.
            val expectedSize = totalPayloadSize ?: return null
            val payload = ByteArray(expectedSize)
            var nextOffset = 0
            fragments.forEach { (offset, bytes) ->
                if (offset != nextOffset || nextOffset + bytes.size > expectedSize) {
                    return null
                }
                bytes.copyInto(payload, destinationOffset = offset)
                nextOffset += bytes.size
            }
            if (nextOffset != expectedSize) {
                return null
            }
            // Copies the template's other header fields and clears the fragmentation fields, so
            // the result is handled like an unfragmented packet.
            return template.copy(
                payload = payload,
                moreFragments = false,
                dontFragment = false,
                fragmentOffset = 0,
            )
        }

        /**
         * Uses half-open ranges, so touching fragments such as [0,8) and [8,16) do not overlap.
         */
        private fun overlaps(
            leftStart: Int,
            leftEnd: Int,
            rightStart: Int,
            rightEnd: Int,
        ): Boolean = leftStart < rightEnd && rightStart < leftEnd
    }

    /**
     * Always returns an empty list, because replies arrive later through the flow's reader thread.
     * A bad checksum, an unavailable flow slot or a send failure drops the datagram silently.
     */
    private fun handleUdp(packet: Ipv4Packet): List<ByteArray> {
        val udp = UdpDatagram.parse(packet.payload) ?: return emptyList()
        if (!udp.hasValidChecksum(packet.source, packet.destination, packet.payload)) {
            return emptyList()
        }
        val key = UdpFlowKey(packet.source, udp.sourcePort, packet.destination, udp.destinationPort)
        val flow =
            if (udpFlows.containsKey(key) || reserveUdpFlowSlot()) {
                udpFlows.computeIfAbsent(key) { createUdpFlow(it) }
            } else {
                return emptyList()
            }
        flow.lastUsedAt = now()
        return try {
            flow.socket.send(
                DatagramPacket(
                    udp.payload,
                    udp.payload.size,
                    key.remoteAddress,
                    key.remotePort,
                ),
            )
            emptyList()
        } catch (_: IOException) {
            // A failed send removes and closes the flow, and the next datagram for this key opens
            // a new socket.
            udpFlows.remove(key)?.close()
            emptyList()
        }
    }

    /**
     * The socket timeout makes receive wake up periodically, even when no traffic arrives, so the
     * loop can check for idle expiry.
     */
    private fun createUdpFlow(key: UdpFlowKey): UdpFlow {
        val socket = DatagramSocket()
        socket.soTimeout = config.udpTimeoutMs
        val flow = UdpFlow(key = key, socket = socket)
        flow.thread =
            thread(name = "sstp-udp-${key.clientPort}-${key.remotePort}", isDaemon = true) {
                val buffer = ByteArray(config.udpReceiveBufferBytes)
                while (flow.running.get()) {
                    val received = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(received)
                        // Ignores datagrams from any other address or port, so the flow relays
                        // only replies from the remote the client addressed.
                        if (received.address != key.remoteAddress || received.port != key.remotePort) {
                            continue
                        }
                        flow.lastUsedAt = now()
                        val udp =
                            UdpDatagram(
                                sourcePort = key.remotePort,
                                destinationPort = key.clientPort,
                                payload = received.data.copyOfRange(received.offset, received.offset + received.length),
                            )
                        val response =
                            Ipv4Packet(
                                source = key.remoteAddress,
                                destination = key.clientAddress,
                                protocol = IpProtocol.UDP,
                                payload = udp.toByteArray(key.remoteAddress, key.clientAddress),
                                ttl = config.defaultTtl,
                            )
                        // Sent through emitOrQueue because this runs on the background thread, not
                        // in a handleIpv4Packet call.
                        emitOrQueue(response.toByteArray())
                    } catch (_: SocketTimeoutException) {
                        // remove(key, flow) removes the mapping only while it still points at this
                        // flow, so a newer flow for the same key survives.
                        if (now() - flow.lastUsedAt > config.udpIdleTimeoutMs) {
                            udpFlows.remove(key, flow)
                            flow.close()
                        }
                    } catch (_: IOException) {
                        udpFlows.remove(key, flow)
                        flow.close()
                    }
                }
            }
        return flow
    }

    /**
     * Tries a cheap size check first, then a purge of idle flows, then eviction of the least
     * recently used flow. With a limit of 2 and two active flows, the older one is closed and true
     * is returned once the size drops to 1. A limit of zero or less disables new flows.
     */
    private fun reserveUdpFlowSlot(): Boolean {
        val maxFlows = config.udpMaxFlows.coerceAtLeast(0)
        if (maxFlows == 0) {
            return false
        }
        if (udpFlows.size < maxFlows) {
            return true
        }
        cleanupExpiredUdpFlows()
        if (udpFlows.size < maxFlows) {
            return true
        }

        // Evict the least recently used flow to make room.
        val oldest =
            udpFlows.entries
                .minByOrNull { (_, flow) -> flow.lastUsedAt }
                ?: return false
        // Conditional removal means the flow is closed only by the thread that actually removed
        // it.
        if (udpFlows.remove(oldest.key, oldest.value)) {
            oldest.value.close()
        }
        return udpFlows.size < maxFlows
    }

    /**
     * Passes a cutoff of now minus the idle timeout to UdpFlowExpiryFilter, which decides for each
     * entry whether it goes.
     */
    private fun cleanupExpiredUdpFlows() {
        val expiredBefore = now() - config.udpIdleTimeoutMs
        udpFlows.entries.removeIf(UdpFlowExpiryFilter(expiredBefore))
    }

    /**
     * Needs at least the 8-byte ICMP header. Echo requests are answered by the gateway itself, not
     * forwarded. Fragmentation-needed messages go to path-MTU handling, and all other ICMP is
     * dropped.
     */
    private fun handleIcmp(packet: Ipv4Packet): List<ByteArray> {
        if (packet.payload.size < 8) {
            return emptyList()
        }
        val type = packet.payload.u8(0)
        val code = packet.payload.u8(1)
        if (type == ICMP_DESTINATION_UNREACHABLE && code == ICMP_FRAGMENTATION_NEEDED) {
            return handleIcmpFragmentationNeeded(packet.payload)
        }
        if (type != ICMP_ECHO_REQUEST || code != 0) {
            return emptyList()
        }

        // Copies the request, so identifier, sequence and data are echoed unchanged. Only the type
        // changes, and the checksum is zeroed before it is recomputed over the whole message.
        val reply = packet.payload.copyOf()
        reply[0] = ICMP_ECHO_REPLY.toByte()
        reply[2] = 0
        reply[3] = 0
        reply.writeU16(2, Checksum.icmp(reply))
        return listOf(reply(packet, IpProtocol.ICMP, reply))
    }

    /**
     * Needs 36 bytes: the ICMP header, a minimal quoted IPv4 header and the first 8 bytes of the
     * quoted payload. Only TCP sessions are adjusted. The result holds the segments resent at the
     * smaller size.
     */
    private fun handleIcmpFragmentationNeeded(payload: ByteArray): List<ByteArray> {
        if (payload.size < 8 + IPV4_HEADER_MIN_BYTES + 8) {
            return emptyList()
        }
        // Bytes 6-7 carry the next-hop MTU. Zero means it is unspecified, and the 576-byte minimum
        // is used instead.
        val nextHopMtu = payload.u16be(6).takeIf { it > 0 } ?: IPV4_MIN_MTU
        val quotedOffset = 8
        val version = payload.u8(quotedOffset) ushr 4
        // IHL counts 32-bit words. For example, first byte 0x45 means version 4 with a 20-byte
        // header.
        val ihl = (payload.u8(quotedOffset) and 0x0F) * 4
        // The 4 bytes after the quoted header hold the two ports. A 24-byte quoted header with
        // options needs 36 bytes here.
        if (version != 4 || ihl < IPV4_HEADER_MIN_BYTES || payload.size < quotedOffset + ihl + 4) {
            return emptyList()
        }
        if (payload.u8(quotedOffset + 9) != IpProtocol.TCP) {
            return emptyList()
        }

        // The quoted header belongs to a packet sent towards the client, so its
        // source is the remote side of the session and its destination the client.
        val quotedSource = InetAddress.getByAddress(payload.copyOfRange(quotedOffset + 12, quotedOffset + 16))
        val quotedDestination = InetAddress.getByAddress(payload.copyOfRange(quotedOffset + 16, quotedOffset + 20))
        val quotedSourcePort = payload.u16be(quotedOffset + ihl)
        val quotedDestinationPort = payload.u16be(quotedOffset + ihl + 2)
        val session =
            tcpSessions[
                TcpSessionKey(
                    clientAddress = quotedDestination,
                    clientPort = quotedDestinationPort,
                    remoteAddress = quotedSource,
                    remotePort = quotedSourcePort,
                ),
            ] ?: return emptyList()

        return synchronized(session) {
            updatePathMtuLocked(session, nextHopMtu)
        }
    }

    /**
     * A client RST closes the session. A SYN without ACK opens the remote connection and answers
     * SYN-ACK, or RST on failure. Any other segment needs an existing session, or it gets a RST.
     * For those, the steps run in order: timestamp check, window update, ACK processing, timeout
     * retransmission, then FIN or data handling.
     */
    private fun handleTcp(packet: Ipv4Packet): List<ByteArray> {
        val segment = TcpSegment.parse(packet.payload) ?: return emptyList()
        val key =
            TcpSessionKey(
                clientAddress = packet.source,
                clientPort = segment.sourcePort,
                remoteAddress = packet.destination,
                remotePort = segment.destinationPort,
            )

        // A RST is honoured without any sequence check.
        if (segment.rst) {
            tcpSessions.remove(key)?.closeQuietly()
            return emptyList()
        }
        if (segment.syn && !segment.ack) {
            // A retransmitted SYN gets the same SYN-ACK again; no second remote connection opens.
            tcpSessions[key]?.takeIf { it.clientNextSequence == sequencePlus(segment.sequenceNumber, 1) }?.let { existing ->
                return synchronized(existing) {
                    listOf(createTcpReply(existing, TcpFlags.SYN or TcpFlags.ACK, ByteArray(0), existing.synSequence))
                }
            }
            // Connecting blocks the calling thread for up to tcpConnectTimeoutMs.
            val session = openTcpSession(key, segment) ?: return listOf(tcpRst(packet, segment))
            // Replaces any existing session for this key, for example after a SYN with a new ISN,
            // and closes the old one.
            tcpSessions.put(key, session)?.closeQuietly()
            return synchronized(session) {
                val synAck =
                    createTcpReply(
                        session = session,
                        flags = TcpFlags.SYN or TcpFlags.ACK,
                        payload = ByteArray(0),
                        sequenceNumber = session.synSequence,
                    )
                // Tracked with sequence length 1, so the SYN-ACK is resent on timeout until an ACK
                // covers synSequence+1.
                session.rememberUnacked(session.synSequence, 0, TcpFlags.SYN or TcpFlags.ACK, ByteArray(0), synAck)
                listOf(synAck)
            }
        }

        val session = tcpSessions[key] ?: return listOf(tcpRst(packet, segment))
        val responses = mutableListOf<ByteArray>()
        synchronized(session) {
            // A segment with an older timestamp gets a bare ACK and nothing else. Its ACK number,
            // window and data are ignored.
            if (!acceptTimestampLocked(session, segment)) {
                responses += createTcpReply(session, TcpFlags.ACK)
                return responses
            }

            // The window is taken from every accepted segment, including out-of-order ones.
            session.updateClientReceiveWindow(segment.windowSize)
            processAcknowledgement(session, segment)
            // Retransmission timeouts are checked when a client segment arrives, and by the reader
            // thread while the client is silent.
            responses += retransmitExpiredLocked(session)

            // A client FIN closes the whole session at once, after writing any data it carries in
            // order. Remote data still queued is discarded, and the FIN-ACK is not tracked for
            // retransmission.
            if (segment.fin) {
                if (
                    segment.payload.isNotEmpty() &&
                    segment.sequenceNumber == session.clientNextSequence &&
                    !writeToRemoteLocked(session, segment.payload)
                ) {
                    return responses + createTcpReply(session, TcpFlags.RST or TcpFlags.ACK)
                }
                // A FIN at sequence 5000 carrying 100 bytes sets clientNextSequence to 5101, and
                // that becomes the FIN-ACK's acknowledgement number.
                session.clientNextSequence = sequencePlus(segment.sequenceNumber, segment.payload.size + 1)
                // Built before the session is closed. It uses serverNextSequence as its sequence
                // number.
                val finAck = createTcpReply(session, TcpFlags.FIN or TcpFlags.ACK)
                tcpSessions.remove(key)
                session.closeQuietly()
                responses += finAck
                return responses
            }

            if (segment.payload.isNotEmpty()) {
                responses += handleTcpPayloadLocked(session, segment)
            } else if (segment.ack) {
                // A pure ACK may have opened the window, so more queued remote data is sent.
                responses += flushRemoteDataLocked(session)
            }
            return responses
        }
    }

    /**
     * Sorts client data into three cases. In-order data is written, acknowledged, followed by
     * buffered data and then by pending remote data. Data ahead is buffered and answered with a
     * duplicate ACK carrying SACK blocks. Anything else is only re-acknowledged with the current
     * clientNextSequence.
     */
    private fun handleTcpPayloadLocked(
        session: TcpSession,
        segment: TcpSegment,
    ): List<ByteArray> {
        val responses = mutableListOf<ByteArray>()
        when {
            segment.sequenceNumber == session.clientNextSequence -> {
                if (!writeToRemoteLocked(session, segment.payload)) {
                    return listOf(createTcpReply(session, TcpFlags.RST or TcpFlags.ACK))
                }
                session.clientNextSequence = sequencePlus(segment.sequenceNumber, segment.payload.size)
                responses += createTcpReply(session, TcpFlags.ACK)
                responses += flushContiguousClientSegmentsLocked(session)
                responses += flushRemoteDataLocked(session)
            }
            sequenceAfter(segment.sequenceNumber, session.clientNextSequence) -> {
                // Over the out-of-order budget, the segment is not stored but is still
                // acknowledged, so the client must send it again.
                if (session.outOfOrderBytes + segment.payload.size <= config.tcpMaxOutOfOrderBytes) {
                    session.outOfOrderClientSegments[segment.sequenceNumber] = segment.payload
                    session.outOfOrderBytes += segment.payload.size
                }
                responses += createTcpReply(session, TcpFlags.ACK)
            }
            else -> {
                responses += createTcpReply(session, TcpFlags.ACK)
            }
        }
        return responses
    }

    /**
     * Repeatedly removes the buffered segment that starts exactly at clientNextSequence. Say 1000
     * is expected and 1500 (500 bytes) and 2000 (300 bytes) are buffered. Once 1000..1500 arrives
     * in order, both are written and the expected sequence ends at 2300. A buffered segment that
     * only overlaps that point stays in the map.
     */
    private fun flushContiguousClientSegmentsLocked(session: TcpSession): List<ByteArray> {
        val responses = mutableListOf<ByteArray>()
        while (true) {
            val payload = session.outOfOrderClientSegments.remove(session.clientNextSequence) ?: return responses
            session.outOfOrderBytes -= payload.size
            if (!writeToRemoteLocked(session, payload)) {
                return responses + createTcpReply(session, TcpFlags.RST or TcpFlags.ACK)
            }
            session.clientNextSequence = sequencePlus(session.clientNextSequence, payload.size)
            responses += createTcpReply(session, TcpFlags.ACK)
        }
    }

    /**
     * Writes and flushes while the caller holds the session monitor. Other work on this session,
     * including the reader thread's enqueue, waits until the remote accepts the bytes.
     */
    private fun writeToRemoteLocked(
        session: TcpSession,
        payload: ByteArray,
    ): Boolean {
        return try {
            session.socket.getOutputStream().write(payload)
            session.socket.getOutputStream().flush()
            true
        } catch (_: IOException) {
            // A failed write removes the session, and the caller resets the client's connection.
            tcpSessions.remove(session.key)
            session.closeQuietly()
            false
        }
    }

    /**
     * Returns null on connect failure, and the client then gets a RST. The ISN is nanoTime xor the
     * key hash, cut to 32 bits. The MSS is the smallest of config, client MSS and MTU minus 40:
     * path 1500, client 1460 and config 1400 give 1400. The initial cwnd is tcpInitialCwndSegments
     * times MSS, but at least one MSS. Window scale is offered back only if the client offered it.
     */
    private fun openTcpSession(
        key: TcpSessionKey,
        segment: TcpSegment,
    ): TcpSession? {
        return try {
            val socket = Socket()
            socket.tcpNoDelay = true
            socket.soTimeout = config.tcpReadTimeoutMs
            socket.connect(InetSocketAddress(key.remoteAddress, key.remotePort), config.tcpConnectTimeoutMs)
            val serverIsn = (System.nanoTime() xor key.hashCode().toLong()) and 0xFFFF_FFFFL
            val pathMtu = normalizedPathMtu(config.ipv4PathMtu)
            val effectiveMss = negotiatedMss(pathMtu, segment.options.maximumSegmentSize)
            val session =
                TcpSession(
                    key = key,
                    socket = socket,
                    synSequence = serverIsn,
                    serverNextSequence = sequencePlus(serverIsn, 1),
                    clientNextSequence = sequencePlus(segment.sequenceNumber, 1),
                    congestionWindowBytes = max(effectiveMss, config.tcpInitialCwndSegments * effectiveMss),
                    pathMtu = pathMtu,
                    effectiveMss = effectiveMss,
                    clientMss = segment.options.maximumSegmentSize,
                    sackPermitted = segment.options.sackPermitted,
                    windowScalePermitted = segment.options.windowScale != null,
                    clientWindowScale = segment.options.windowScale ?: 0,
                    serverWindowScale =
                        if (segment.options.windowScale != null) {
                            config.tcpWindowScale.coerceIn(0, MAX_TCP_WINDOW_SCALE)
                        } else {
                            0
                        },
                    timestampPermitted = segment.options.timestamp != null,
                    lastClientTimestamp = segment.options.timestamp?.value,
                    clientReceiveWindowBytes = scaledTcpWindow(segment.windowSize, segment.options.windowScale ?: 0),
                    retransmissionTimeoutMs =
                        config.tcpRetransmissionTimeoutMs.coerceIn(
                            config.tcpMinRetransmissionTimeoutMs,
                            config.tcpMaxRetransmissionTimeoutMs,
                        ),
                )
            // The reader starts before the caller stores the session in tcpSessions.
            startTcpReader(session)
            session
        } catch (_: IOException) {
            null
        }
    }

    /**
     * Runs one daemon thread per session. It reads the remote socket into a reused buffer and runs
     * the retransmission check whenever a read times out. The buffer is min(pending limit,
     * max(maxTcpReadBytes, MSS)), so one chunk always fits the pending limit. A limit of 65536,
     * read size 16384 and MSS 1460 give 16384.
     */
    private fun startTcpReader(session: TcpSession) {
        session.readerThread =
            thread(name = "sstp-tcp-${session.key.clientPort}-${session.key.remotePort}", isDaemon = true) {
                val input = session.socket.getInputStream()
                val pendingRemoteDataLimit = max(1, config.tcpMaxPendingRemoteBytes)
                val buffer = ByteArray(min(pendingRemoteDataLimit, max(config.maxTcpReadBytes, session.effectiveMss)))
                while (session.running.get()) {
                    val read =
                        try {
                            input.read(buffer)
                        } catch (_: SocketTimeoutException) {
                            retransmitExpired(session)
                            continue
                        } catch (_: IOException) {
                            -1
                        }
                    // End of stream or a read error ends the relay loop.
                    if (read <= 0) {
                        break
                    }
                    val chunk = buffer.copyOf(read)
                    // Null means the session stopped or the thread was interrupted while waiting
                    // for buffer space.
                    waitAndEnqueueRemoteData(session, chunk, pendingRemoteDataLimit)
                        ?.forEach { response ->
                            emitOrQueue(response)
                        }
                        ?: break
                }
                // Remote side closed: send FIN once all buffered data has been delivered.
                synchronized(session) {
                    // A session closed meanwhile sends nothing.
                    if (session.running.get()) {
                        session.remoteFinPending = true
                        flushRemoteDataLocked(session)
                    } else {
                        emptyList()
                    }
                }.forEach { emitOrQueue(it) }
                // Lost data or a lost FIN is resent until the client acks it or the session ends.
                while (session.running.get() && synchronized(session) { !session.remoteFinSent || session.unackedSegments.isNotEmpty() }) {
                    try {
                        Thread.sleep(config.tcpMinRetransmissionTimeoutMs)
                    } catch (_: InterruptedException) {
                        break
                    }
                    retransmitExpired(session)
                }
            }
    }

    /**
     * A client that waits silently sends nothing to trigger retransmission, so the reader thread
     * checks the timer whenever it is idle.
     */
    private fun retransmitExpired(session: TcpSession) {
        synchronized(session) { retransmitExpiredLocked(session) }.forEach { emitOrQueue(it) }
    }

    /**
     * Applies backpressure. A chunk is queued only when pending bytes plus the chunk fit the
     * limit; otherwise the thread checks every 20 ms and runs retransmission meanwhile. With a
     * limit of 65536 and 60000 pending, an 8000-byte chunk waits until ACKs drain pending to 57536
     * or less. The reader stops reading the remote socket while waiting. It returns null when the
     * session stops or is interrupted, and the interrupt flag is restored.
     */
    private fun waitAndEnqueueRemoteData(
        session: TcpSession,
        chunk: ByteArray,
        pendingLimit: Int,
    ): List<ByteArray>? {
        while (session.running.get()) {
            val responses =
                synchronized(session) {
                    if (session.pendingRemoteBytes + chunk.size <= pendingLimit) {
                        session.pendingRemoteData.add(chunk)
                        session.pendingRemoteBytes += chunk.size
                        flushRemoteDataLocked(session)
                    } else {
                        null
                    }
                }
            if (responses != null) {
                return responses
            }
            retransmitExpired(session)
            try {
                Thread.sleep(TCP_READER_BACKPRESSURE_WAIT_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            }
        }
        return null
    }

    /**
     * Sends segments of up to min(MSS, window) bytes while the window allows. With MSS 1400, a
     * 3000-byte window and 5000 pending, it sends 1400, 1400 and 200, then stops. Each segment is
     * tracked for retransmission.
     */
    private fun flushRemoteDataLocked(session: TcpSession): List<ByteArray> {
        val responses = mutableListOf<ByteArray>()
        while (session.pendingRemoteData.isNotEmpty()) {
            val availableWindow = session.availableSendWindow()
            if (availableWindow <= 0) {
                break
            }
            val maxData = min(session.effectiveMss, availableWindow)
            if (maxData <= 0) {
                break
            }
            val payload = takeRemoteDataLocked(session, maxData)
            if (payload.isEmpty()) {
                break
            }
            val response = createTcpReply(session, TcpFlags.PSH or TcpFlags.ACK, payload)
            session.rememberUnacked(session.serverNextSequence, payload.size, TcpFlags.PSH or TcpFlags.ACK, payload, response)
            session.serverNextSequence = sequencePlus(session.serverNextSequence, payload.size)
            responses += response
        }
        // The FIN goes only after every pending byte has been sent and the window still has room.
        // It takes one sequence number and is marked as sent only once.
        if (
            session.remoteFinPending &&
            !session.remoteFinSent &&
            session.pendingRemoteData.isEmpty() &&
            session.availableSendWindow() > 0
        ) {
            val response = createTcpReply(session, TcpFlags.FIN or TcpFlags.ACK)
            session.rememberUnacked(session.serverNextSequence, 0, TcpFlags.FIN or TcpFlags.ACK, ByteArray(0), response)
            session.serverNextSequence = sequencePlus(session.serverNextSequence, 1)
            session.remoteFinSent = true
            responses += response
        }
        return responses
    }

    /**
     * Joins chunks from the head up to maxBytes and pushes the rest of a split chunk back to the
     * front. Chunks of 1000 and 800 with maxBytes 1400 take the whole first chunk and 400 bytes of
     * the second. A 400-byte remainder is pushed back, so pendingRemoteBytes goes 1800 -> 400.
     */
    private fun takeRemoteDataLocked(
        session: TcpSession,
        maxBytes: Int,
    ): ByteArray {
        val output = ByteArray(maxBytes)
        var offset = 0
        while (offset < maxBytes && session.pendingRemoteData.isNotEmpty()) {
            val head = session.pendingRemoteData.removeFirst()
            session.pendingRemoteBytes -= head.size
            val count = min(head.size, maxBytes - offset)
            head.copyInto(output, offset, 0, count)
            offset += count
            if (count < head.size) {
                val remaining = head.copyOfRange(count, head.size)
                session.pendingRemoteData.addFirst(remaining)
                session.pendingRemoteBytes += remaining.size
                break
            }
        }
        return output.copyOf(offset)
    }

    /**
     * Only ever lowers the MSS; an equal or larger MTU changes nothing. An MTU below 576 is raised
     * to 576. For example, going from MTU 1500 to 1400 lowers MSS 1460 to 1360. The cwnd is capped
     * at the initial-window size for the new MSS, and oversized in-flight segments are resent at
     * once.
     */
    private fun updatePathMtuLocked(
        session: TcpSession,
        nextHopMtu: Int,
    ): List<ByteArray> {
        val pathMtu = normalizedPathMtu(nextHopMtu)
        val nextMss = negotiatedMss(pathMtu, session.clientMss)
        if (nextMss >= session.effectiveMss) {
            return emptyList()
        }
        session.pathMtu = pathMtu
        session.effectiveMss = nextMss
        session.congestionWindowBytes =
            min(session.congestionWindowBytes, max(nextMss, config.tcpInitialCwndSegments * nextMss))
        return resegmentOversizedUnackedLocked(session)
    }

    /**
     * Splits each tracked segment larger than the new MSS into MSS-sized pieces at the same
     * sequence offsets and sends them immediately. 1460 bytes at sequence 1000 with MSS 1360
     * become 1000 (1360 bytes) and 2360 (100 bytes). The pieces carry a raised retransmission
     * count, so they never give RTT samples.
     */
    private fun resegmentOversizedUnackedLocked(session: TcpSession): List<ByteArray> {
        val oversized = session.unackedSegments.values.filter { it.payload.size > session.effectiveMss }
        if (oversized.isEmpty()) {
            return emptyList()
        }
        oversized.forEach { session.unackedSegments.remove(it.startSequence) }
        val responses = mutableListOf<ByteArray>()
        val sentAt = now()
        oversized.forEach { old ->
            var offset = 0
            while (offset < old.payload.size) {
                val length = min(session.effectiveMss, old.payload.size - offset)
                val payload = old.payload.copyOfRange(offset, offset + length)
                val segmentStart = sequencePlus(old.startSequence, offset)
                val packet = createTcpReply(session, old.flags, payload, segmentStart)
                session.unackedSegments[segmentStart] =
                    SentTcpPacket(
                        startSequence = segmentStart,
                        length = payload.size,
                        flags = old.flags,
                        payload = payload,
                        packet = packet,
                        sentAt = sentAt,
                        retransmissions = old.retransmissions + 1,
                    )
                responses += packet
                offset += length
            }
        }
        return responses
    }

    /**
     * Runs under the session monitor. SACK marks are applied before the cumulative ACK removes
     * segments. When new data is acknowledged, the first RTT sample updates the RTO and the
     * duplicate count resets. The cwnd then grows by at most one MSS, up to tcpMaxCwndSegments
     * times MSS. For example, cwnd 14000 with MSS 1400 and 2800 bytes acknowledged becomes 15400.
     */
    private fun processAcknowledgement(
        session: TcpSession,
        segment: TcpSegment,
    ) {
        applySackBlocksLocked(session, segment.options.sackBlocks)
        val result = session.removeAcked(segment.acknowledgementNumber, now())
        if (result.ackedBytes > 0) {
            result.rttSamplesMs.firstOrNull()?.let { updateRetransmissionTimeoutLocked(session, it) }
            session.lastAckNumber = segment.acknowledgementNumber
            session.duplicateAckCount = 0
            session.congestionWindowBytes =
                min(
                    config.tcpMaxCwndSegments * session.effectiveMss,
                    session.congestionWindowBytes + min(result.ackedBytes, session.effectiveMss),
                )
            return
        }

        // An ACK is a duplicate only if it carries no data and repeats the last ACK while data is
        // outstanding. A data segment with the same ACK neither counts nor resets the count.
        if (
            segment.acknowledgementNumber == session.lastAckNumber &&
            session.unackedSegments.isNotEmpty()
        ) {
            if (segment.payload.isNotEmpty()) {
                return
            }
            // Fast retransmit after three duplicate ACKs.
            session.duplicateAckCount += 1
            // The count resets after a fast retransmit, so another one needs three more
            // duplicates. The cwnd is halved but stays at least one MSS.
            if (session.duplicateAckCount >= 3) {
                session.duplicateAckCount = 0
                session.congestionWindowBytes = max(session.effectiveMss, session.congestionWindowBytes / 2)
                // Resends the first un-SACKed segment in map order. It goes out directly through
                // emitOrQueue rather than in the returned replies.
                session.unackedSegments.values.firstOrNull { !it.sacked }?.let { packet ->
                    packet.sentAt = now()
                    packet.retransmissions += 1
                    emitOrQueue(refreshSentPacketLocked(session, packet))
                }
            }
        } else {
            // An ACK that acknowledges nothing new becomes the reference value for duplicate
            // detection.
            session.lastAckNumber = segment.acknowledgementNumber
            session.duplicateAckCount = 0
        }
    }

    /**
     * Resends every un-SACKed segment older than the current RTO. Each expired segment halves the
     * cwnd, down to one MSS: cwnd 16000 with three expired segments and MSS 1400 goes 8000, 4000,
     * 2000. Afterwards the RTO doubles, capped at the maximum, until a fresh RTT sample recomputes
     * it.
     */
    private fun retransmitExpiredLocked(session: TcpSession): List<ByteArray> {
        val responses = mutableListOf<ByteArray>()
        val currentTimeMs = now()
        val expired =
            session.unackedSegments.values.filter {
                !it.sacked && currentTimeMs - it.sentAt >= session.retransmissionTimeoutMs
            }
        if (expired.isEmpty()) {
            return responses
        }
        expired.forEach {
            it.sentAt = currentTimeMs
            it.retransmissions += 1
            session.congestionWindowBytes = max(session.effectiveMss, session.congestionWindowBytes / 2)
        }
        val blackHoleResponses =
            if (shouldProbeBlackHoleLocked(session, expired)) {
                lowerPathMtuForBlackHoleLocked(session)
            } else {
                emptyList()
            }
        if (blackHoleResponses.isNotEmpty()) {
            responses += blackHoleResponses
            // Lowering the MTU already replaced and sent the oversized entries as smaller pieces.
            // Only expired entries still in the map by identity are resent here.
            expired
                .filter { session.unackedSegments[it.startSequence] === it }
                .forEach { responses += refreshSentPacketLocked(session, it) }
        } else {
            expired.forEach { responses += refreshSentPacketLocked(session, it) }
        }
        session.retransmissionTimeoutMs =
            min(session.retransmissionTimeoutMs * 2, config.tcpMaxRetransmissionTimeoutMs)
        return responses
    }

    /**
     * Probing needs three things. It must be enabled, and some expired data segment must have
     * reached the threshold count, which was already incremented this round. A step down must also
     * give a smaller MSS. With threshold 3, the third timeout of the same segment triggers it.
     */
    private fun shouldProbeBlackHoleLocked(
        session: TcpSession,
        expired: List<SentTcpPacket>,
    ): Boolean {
        if (!config.tcpBlackHoleProbingEnabled) {
            return false
        }
        val threshold = config.tcpBlackHoleRtoThreshold.coerceAtLeast(1)
        if (expired.none { it.payload.isNotEmpty() && it.retransmissions >= threshold }) {
            return false
        }
        return nextBlackHoleProbeMtu(session)?.let { probeMtu ->
            negotiatedMss(probeMtu, session.clientMss) < session.effectiveMss
        } ?: false
    }

    /**
     * The probe is counted only when resegmentation actually resent something. The MSS may already
     * be lowered even when the returned list is empty.
     */
    private fun lowerPathMtuForBlackHoleLocked(session: TcpSession): List<ByteArray> {
        val probeMtu = nextBlackHoleProbeMtu(session) ?: return emptyList()
        val responses = updatePathMtuLocked(session, probeMtu)
        if (responses.isNotEmpty()) {
            session.blackHoleProbeCount += 1
        }
        return responses
    }

    // Next smaller path MTU to try, never going below the configured floor.
    private fun nextBlackHoleProbeMtu(session: TcpSession): Int? {
        // With a floor of 1200 and a step of 100, the MTU goes 1500 -> 1400 -> 1300 -> 1200, and
        // then null. The step is at least 8 bytes.
        val floor = normalizedPathMtu(config.tcpBlackHoleMinMtu)
        if (session.pathMtu <= floor) {
            return null
        }
        val step = config.tcpBlackHoleMtuStepBytes.coerceAtLeast(8)
        val probeMtu = max(floor, session.pathMtu - step)
        return probeMtu.takeIf { it < session.pathMtu }
    }

    /**
     * Rejects only a timestamp strictly older than the last accepted one in modular order; an
     * equal value passes. Segments without a timestamp are always accepted. Every accepted
     * segment, even an out-of-order one, updates the stored value.
     */
    private fun acceptTimestampLocked(
        session: TcpSession,
        segment: TcpSegment,
    ): Boolean {
        if (!session.timestampPermitted) {
            return true
        }
        val timestamp = segment.options.timestamp ?: return true
        val last = session.lastClientTimestamp
        if (last != null && timestampBefore(timestamp.value, last)) {
            return false
        }
        session.lastClientTimestamp = timestamp.value
        return true
    }

    /**
     * Marks are recomputed on each ACK that carries blocks, so a segment marked earlier is
     * unmarked when the new blocks do not cover it. A segment counts only if one block covers it
     * entirely. Block [2000,3000) covers 2000..2500 but not 2800..3200. Entries without payload
     * are skipped.
     */
    private fun applySackBlocksLocked(
        session: TcpSession,
        sackBlocks: List<TcpSackBlock>,
    ) {
        if (!session.sackPermitted || sackBlocks.isEmpty()) {
            return
        }
        session.unackedSegments.values.forEach { packet ->
            if (packet.payload.isEmpty()) {
                return@forEach
            }
            packet.sacked =
                sackBlocks.any { block ->
                    !sequenceAfter(block.leftEdge, packet.startSequence) &&
                        !sequenceAfter(packet.endSequence, block.rightEdge)
                }
        }
    }

    /**
     * On the first sample, the smoothed RTT is the sample and the variance is half of it. Later
     * samples update the variance using the old smoothed value, weighted 3/4 old and 1/4
     * difference. The smoothed RTT is weighted 7/8 old and 1/8 sample. RTO is smoothed RTT plus
     * max(granularity, 4 x variance), clamped. A first sample of 100 ms with 10 ms granularity
     * gives 100 + 200 = 300 ms.
     */
    private fun updateRetransmissionTimeoutLocked(
        session: TcpSession,
        rttMs: Long,
    ) {
        val rtt = rttMs.coerceAtLeast(1).toDouble()
        val srtt = session.smoothedRttMs
        if (srtt == null) {
            session.smoothedRttMs = rtt
            session.rttVarianceMs = rtt / 2.0
        } else {
            val variance = session.rttVarianceMs ?: rtt / 2.0
            session.rttVarianceMs = variance * 0.75 + abs(srtt - rtt) * 0.25
            session.smoothedRttMs = srtt * 0.875 + rtt * 0.125
        }
        val srttValue = session.smoothedRttMs ?: rtt
        val varianceValue = session.rttVarianceMs ?: 0.0
        val rto =
            (srttValue + max(config.tcpClockGranularityMs.toDouble(), varianceValue * 4.0))
                .toLong()
        session.retransmissionTimeoutMs =
            rto.coerceIn(config.tcpMinRetransmissionTimeoutMs, config.tcpMaxRetransmissionTimeoutMs)
    }

    /**
     * Builds a remote-to-client IPv4/TCP packet. It always acknowledges clientNextSequence and
     * advertises the fixed tcpWindowSize, which the client scales by serverWindowScale when
     * scaling was negotiated. Callers pass an explicit sequence for SYN-ACKs and retransmissions.
     * The method neither advances serverNextSequence nor tracks the packet.
     */
    private fun createTcpReply(
        session: TcpSession,
        flags: Int,
        payload: ByteArray = ByteArray(0),
        sequenceNumber: Long = session.serverNextSequence,
    ): ByteArray {
        val tcp =
            TcpSegment(
                sourcePort = session.key.remotePort,
                destinationPort = session.key.clientPort,
                sequenceNumber = sequenceNumber,
                acknowledgementNumber = session.clientNextSequence,
                flags = flags,
                windowSize = config.tcpWindowSize,
                payload = payload,
                options = tcpOptionsForReply(session, flags),
            )
        return Ipv4Packet(
            source = session.key.remoteAddress,
            destination = session.key.clientAddress,
            protocol = IpProtocol.TCP,
            payload = tcp.toByteArray(session.key.remoteAddress, session.key.clientAddress),
            ttl = config.defaultTtl,
        ).toByteArray()
    }

    /**
     * SYN replies carry MSS, SACK-permitted, window scale (only if the client offered it) and a
     * timestamp. Other replies carry SACK blocks while out-of-order client data is buffered, and a
     * timestamp whenever timestamps were negotiated.
     */
    private fun tcpOptionsForReply(
        session: TcpSession,
        flags: Int,
    ): TcpOptions =
        when {
            (flags and TcpFlags.SYN) != 0 ->
                TcpOptions(
                    maximumSegmentSize = session.effectiveMss,
                    sackPermitted = session.sackPermitted,
                    windowScale = if (session.windowScalePermitted) session.serverWindowScale else null,
                    timestamp = timestampForReply(session),
                )
            session.sackPermitted && session.outOfOrderClientSegments.isNotEmpty() ->
                TcpOptions(
                    sackBlocks = session.sackBlocksForClient(),
                    timestamp = timestampForReply(session),
                )
            else -> TcpOptions(timestamp = timestampForReply(session))
        }

    /**
     * The echo is the last accepted client timestamp, or 0 if there is none. The value is the wall
     * clock in ms, cut to 32 bits.
     */
    private fun timestampForReply(session: TcpSession): TcpTimestampOption? {
        if (!session.timestampPermitted) {
            return null
        }
        return TcpTimestampOption(
            value = tcpTimestampNow(),
            echo = session.lastClientTimestamp ?: 0,
        )
    }

    private fun tcpTimestampNow(): Long = now() and 0xFFFF_FFFFL

    /**
     * Rebuilds the packet instead of resending the stored bytes, so the ACK number, options and
     * timestamp are current, and then stores the new bytes. Callers update sentAt and the
     * retransmission count.
     */
    private fun refreshSentPacketLocked(
        session: TcpSession,
        sentPacket: SentTcpPacket,
    ): ByteArray {
        val refreshed =
            createTcpReply(
                session = session,
                flags = sentPacket.flags,
                payload = sentPacket.payload,
                sequenceNumber = sentPacket.startSequence,
            )
        sentPacket.packet = refreshed
        return refreshed
    }

    /**
     * Swaps the request's addresses and reuses its identification.
     */
    private fun reply(
        request: Ipv4Packet,
        protocol: Int,
        payload: ByteArray,
    ): ByteArray =
        Ipv4Packet(
            source = request.destination,
            destination = request.source,
            protocol = protocol,
            payload = payload,
            identification = request.identification,
            ttl = config.defaultTtl,
        ).toByteArray()

    /**
     * Answers a segment that has no session or whose connect failed. The RST's sequence is the
     * segment's ACK number. Its ACK number is the segment's sequence plus payload plus one for SYN
     * or FIN: a SYN at 1000 with no payload is answered with ACK 1001. The window is 0 and no
     * options are set.
     */
    private fun tcpRst(
        request: Ipv4Packet,
        segment: TcpSegment,
    ): ByteArray =
        Ipv4Packet(
            source = request.destination,
            destination = request.source,
            protocol = IpProtocol.TCP,
            payload =
                TcpSegment(
                    sourcePort = segment.destinationPort,
                    destinationPort = segment.sourcePort,
                    sequenceNumber = segment.acknowledgementNumber,
                    acknowledgementNumber = sequencePlus(segment.sequenceNumber, segment.payload.size + if (segment.syn || segment.fin) 1 else 0),
                    flags = TcpFlags.RST or TcpFlags.ACK,
                    windowSize = 0,
                    payload = ByteArray(0),
                ).toByteArray(request.destination, request.source),
            identification = request.identification,
            ttl = config.defaultTtl,
        ).toByteArray()

    /**
     * Wraps modulo 2^32; for example, 0xFFFF_FFFF + 2 gives 1.
     */
    private fun sequencePlus(
        value: Long,
        increment: Int,
    ): Long = (value + increment) and 0xFFFF_FFFFL

    /**
     * Fragments first, and reads the emitter once, so all fragments of one packet go the same way.
     * Used from background threads and from fast retransmit.
     */
    private fun emitOrQueue(packet: ByteArray) {
        val emitter = packetEmitter
        fragmentIpv4Packet(packet).forEach { fragment ->
            if (emitter == null) {
                pendingPackets += fragment
            } else {
                emitter(fragment)
            }
        }
    }

    private fun fragmentIpv4Packets(packets: List<ByteArray>): List<ByteArray> =
        packets.flatMap(::fragmentIpv4Packet)

    /**
     * Always fragments against the configured path MTU. Per-session MTU changes from ICMP or
     * probing affect only TCP segment sizes. An oversized packet that cannot be parsed is passed
     * on whole.
     */
    private fun fragmentIpv4Packet(packet: ByteArray): List<ByteArray> {
        val pathMtu = normalizedPathMtu(config.ipv4PathMtu)
        if (packet.size <= pathMtu) {
            return listOf(packet)
        }
        val parsed = Ipv4Packet.parse(packet) ?: return listOf(packet)
        return parsed.fragments(pathMtu).map { it.toByteArray() }
    }

    /**
     * Clamps to 576..65535; for example, 300 becomes 576.
     */
    private fun normalizedPathMtu(pathMtu: Int): Int = pathMtu.coerceIn(IPV4_MIN_MTU, IPV4_MAX_PACKET_BYTES)

    /**
     * With MTU 576, no client MSS and a config MSS of 1460, the result is 576 - 40 = 536.
     */
    private fun negotiatedMss(
        pathMtu: Int,
        clientMss: Int?,
    ): Int {
        val pathMss = max(1, pathMtu - IPV4_HEADER_MIN_BYTES - TCP_HEADER_MIN_BYTES)
        return min(config.tcpMss, min(clientMss ?: Int.MAX_VALUE, pathMss)).coerceAtLeast(1)
    }

    /**
     * For example, 65535 shifted by 14 gives 1,073,725,440, which fits an Int.
     */
    private fun scaledTcpWindow(
        windowSize: Int,
        windowScale: Int,
    ): Int = (windowSize.toLong() shl windowScale.coerceIn(0, MAX_TCP_WINDOW_SCALE)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    // 32-bit wraparound comparison of TCP timestamps.
    private fun timestampBefore(
        left: Long,
        right: Long,
    ): Boolean = ((left - right) and 0xFFFF_FFFFL) > Int.MAX_VALUE.toLong()

    // 32-bit wraparound comparison of TCP sequence numbers.
    private fun sequenceAfter(
        left: Long,
        right: Long,
    ): Boolean {
        // Equal values are not after. Left 10 against right 0xFFFF_FFF0 gives delta 26, so left is
        // after.
        val delta = (left - right) and 0xFFFF_FFFFL
        return delta in 1L..0x7FFF_FFFFL
    }

    /**
     * Uses wall-clock time, so changes to the system clock shift every idle, fragment and
     * retransmission timer.
     */
    private fun now(): Long = System.currentTimeMillis()

    /**
     * Setting null routes background packets to the queue again. Packets queued earlier stay
     * queued and are not pushed to a new emitter; they wait for drainPendingIpv4Packets.
     */
    override fun setPacketEmitter(emitter: ((ByteArray) -> Unit)?) {
        packetEmitter = emitter
    }

    companion object {
        private const val ICMP_ECHO_REQUEST = 8
        private const val ICMP_ECHO_REPLY = 0
        private const val ICMP_DESTINATION_UNREACHABLE = 3
        private const val ICMP_FRAGMENTATION_NEEDED = 4
        private const val IPV4_FRAGMENT_ALIGNMENT = 8
        private const val IPV4_HEADER_MIN_BYTES = 20
        private const val IPV4_MAX_PACKET_BYTES = 65535
        /**
         * 576 is the smallest datagram every IPv4 host must accept, so no MTU below it is used.
         */
        private const val IPV4_MIN_MTU = 576
        /**
         * The largest shift TCP window scaling allows.
         */
        private const val MAX_TCP_WINDOW_SCALE = 14
        private const val TCP_HEADER_MIN_BYTES = 20
        /**
         * How often a reader thread blocked by backpressure checks again for buffer space.
         */
        private const val TCP_READER_BACKPRESSURE_WAIT_MS = 20L
    }
}
