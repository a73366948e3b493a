/*
 * Opens the data connection to a relay and sends the PCSG hello frame that identifies the session
 * before any stream traffic. connect dials the relay host, over TLS when a factory is given, then
 * writeHello sends the frame built by helloBytes. helloBytes checks the session fields and frames
 * a hand-built JSON header. serveRelaySession hands the connected socket to SocketSstpServer.serve
 * and closes it afterwards.
 */
package com.quavivia.sstpserver

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object RelaySstpDataChannel {
    /**
     * Stream type codes go in byte 5 of the hello frame, and each fits in one byte.
     */
    const val STREAM_TYPE_SSTP = 0x30
    const val STREAM_TYPE_ADB = 0x31
    const val STREAM_TYPE_WIRELESS_PAIR = 0x32
    const val STREAM_TYPE_WIRELESS_CONNECT = 0x33
    const val VERSION = 1
    /**
     * Upper bound on the UTF-8 JSON header, well under the 65535 that the two length bytes can
     * carry.
     */
    const val MAX_HEADER_LENGTH = 8 * 1024

    private val magic = byteArrayOf('P'.code.toByte(), 'C'.code.toByte(), 'S'.code.toByte(), 'G'.code.toByte())

    fun connect(
        session: RelaySstpSessionOpen,
        connectTimeoutMs: Int = 15_000,
        sslSocketFactory: SSLSocketFactory? = null,
        streamType: Int = STREAM_TYPE_SSTP,
    ): Socket {
        // Without a factory the socket is plain TCP. With one, the socket is created unconnected,
        // so the timeout-bounded connect below applies in both cases.
        val socket = sslSocketFactory?.createSocket() ?: Socket()
        try {
            socket.connect(InetSocketAddress(session.middleDataHost, session.middleDataPort), connectTimeoutMs)
            if (socket is SSLSocket) {
                // The relay's certificate must name the host connected to.
                socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                // The handshake completes before the hello is written, so the one-time token goes
                // out only over the established TLS session.
                socket.startHandshake()
            }
            writeHello(socket.getOutputStream(), session, streamType)
        } catch (error: Exception) {
            // A failure while connecting, during the handshake or while writing the hello closes
            // the socket before rethrowing, so callers never receive a half-opened socket.
            socket.close()
            throw error
        }
        return socket
    }

    fun writeHello(output: OutputStream, session: RelaySstpSessionOpen, streamType: Int = STREAM_TYPE_SSTP) {
        output.write(helloBytes(session, streamType))
        output.flush()
    }

    // Frame: 4-byte magic, version, stream type, 16-bit big-endian header length, JSON header.
    fun helloBytes(session: RelaySstpSessionOpen, streamType: Int = STREAM_TYPE_SSTP): ByteArray {
        // Session ID, gateway ID and token must be non-blank, but lease and device IDs are sent as
        // given.
        require(session.sessionId.isNotBlank()) { "sessionId is required" }
        require(session.gatewayId.isNotBlank()) { "gatewayId is required" }
        require(session.oneTimeToken.isNotBlank()) { "oneTimeToken is required" }
        require(session.middleDataPort in 1..65535) { "middleDataPort must be a TCP port" }
        val hello = helloJson(session).toByteArray(Charsets.UTF_8)
        require(hello.size in 1..MAX_HEADER_LENGTH) { "PCSG hello header too large: ${hello.size}" }

        return ByteArray(8 + hello.size).also { frame ->
            magic.copyInto(frame, destinationOffset = 0)
            frame[4] = VERSION.toByte()
            frame[5] = streamType.toByte()
            // Example: a 300-byte header gives 0x01 and 0x2C in bytes 6 and 7, and a 308-byte
            // frame.
            frame[6] = ((hello.size ushr 8) and 0xFF).toByte()
            frame[7] = (hello.size and 0xFF).toByte()
            hello.copyInto(frame, destinationOffset = 8)
        }
    }

    private fun helloJson(session: RelaySstpSessionOpen): String {
        return buildString {
            append('{')
            appendField("session_id", session.sessionId, first = true)
            appendField("lease_id", session.leaseId)
            appendField("gateway_id", session.gatewayId)
            appendField("device_id", session.deviceId)
            appendField("one_time_token", session.oneTimeToken)
            append('}')
        }
    }

    private fun StringBuilder.appendField(name: String, value: String, first: Boolean = false) {
        if (!first) append(',')
        append('"').append(jsonEscape(name)).append('"')
        append(':')
        append('"').append(jsonEscape(value)).append('"')
    }

    private fun jsonEscape(value: String): String {
        val out = StringBuilder()
        for (ch in value) {
            when (ch) {
                '\\' -> out.append("\\\\")
                '"' -> out.append("\\\"")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> {
                    // Other control characters become backslash-u escapes with four lowercase hex
                    // digits, so code 0x1F is written as u001f after the backslash.
                    if (ch.code < 0x20) {
                        out.append("\\u")
                        out.append(ch.code.toString(16).padStart(4, '0'))
                    } else {
                        out.append(ch)
                    }
                }
            }
        }
        return out.toString()
    }
}

fun SocketSstpServer.serveRelaySession(
    session: RelaySstpSessionOpen,
    connectTimeoutMs: Int = 15_000,
    sslSocketFactory: SSLSocketFactory? = null,
): SstpSessionResult {
    // The socket is closed by use once serve returns or throws, and the engine's result is
    // returned.
    return RelaySstpDataChannel.connect(session, connectTimeoutMs, sslSocketFactory).use { socket ->
        serve(socket)
    }
}
