// Stand-in for the relay server (tests and the README command only): not the real relay.
/*
 * Protocol, as this stand-in and TunnelService speak it:
 * Control (tunnelPort): newline-delimited JSON objects, each with "type".
 *   phone -> relay {"type":"auth","device_id","token"}; relay -> phone {"type":"auth_ok"}, or
 *   {"type":"auth_failed","message"} and the relay closes. A token counts only for the device it
 *   was registered with (registerDevice).
 *   phone -> relay {"type":"ping"} periodically; relay -> phone {"type":"pong"}.
 *   relay -> phone {"type":"open_stream","kind":"adb"|"wireless_pair"|"wireless_connect"|"sstp",
 *   "session_id","lease_id","gateway_id","device_id","data_host","data_port","one_time_token"},
 *   for "sstp" also "auth_protocol" ("PAP"|"MS_CHAP_V2") and "credentials" {user: "plain:<password>"
 *   or "nt-hash:<hex>"}. Sent when a remote client connects to the device's proxy port of that kind
 *   (openAdbProxy / openWirelessProxies) or to sstpPort (the first connected device serves it).
 * Data (dataPort): the phone connects and writes the PCSG hello of RelaySstpDataChannel ("PCSG",
 *   version 1, stream type 0x30 sstp / 0x31 adb / 0x32 wireless_pair / 0x33 wireless_connect,
 *   16-bit big-endian length, JSON {"session_id",...,"one_time_token"}), then raw bytes. The relay
 *   joins it to the waiting remote client; either side closing closes both. A stream the phone does
 *   not join within 10 s is closed.
 */
package com.quavivia.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.DataInputStream
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class RelayStandIn(val host: String = "127.0.0.1") {
    private class Tunnel(val socket: Socket, val writer: Writer)
    private class Pending(val streamType: Int, val token: String, val client: Socket)

    private val address = InetAddress.getByName(host)
    private val control = ServerSocket(0, 50, address)
    private val data = ServerSocket(0, 50, address)
    private val sstp = ServerSocket(0, 50, address)
    private val tokens = ConcurrentHashMap<String, String>()
    private val tunnels = ConcurrentHashMap<String, Tunnel>()
    private val proxies = ConcurrentHashMap<String, MutableMap<String, ServerSocket>>()
    private val pending = ConcurrentHashMap<String, Pending>()

    val tunnelPort get() = control.localPort
    val dataPort get() = data.localPort
    val sstpPort get() = sstp.localPort
    /** SSTP accounts offered to the phone: user -> "plain:<password>" or "nt-hash:<hex>". */
    val sstpAccounts = ConcurrentHashMap<String, String>()
    var sstpAuthProtocol = "MS_CHAP_V2"

    fun start(): RelayStandIn {
        acceptLoop(control) { handleTunnel(it) }
        acceptLoop(data) { handleData(it) }
        acceptLoop(sstp) { client ->
            val deviceId = tunnels.keys.firstOrNull()
            if (deviceId == null) client.close() else openStream(deviceId, "sstp", client)
        }
        return this
    }

    fun close() {
        (listOf(control, data, sstp) + proxies.values.flatMap { it.values }).forEach { it.close() }
        tunnels.values.forEach { it.socket.close() }
        pending.values.forEach { it.client.close() }
    }

    fun registerDevice(deviceId: String, tunnelToken: String) {
        tokens[deviceId] = tunnelToken
    }

    fun isConnected(deviceId: String): Boolean = tunnels.containsKey(deviceId)

    fun dropConnection(deviceId: String) {
        tunnels[deviceId]?.socket?.close()
    }

    fun openAdbProxy(deviceId: String): Int = proxy(deviceId, "adb")

    fun openWirelessProxies(deviceId: String): Pair<Int, Int> =
        proxy(deviceId, "wireless_pair") to proxy(deviceId, "wireless_connect")

    fun closeProxies(deviceId: String) {
        proxies.remove(deviceId)?.values?.forEach { it.close() }
    }

    fun streams(deviceId: String): List<String> = proxies[deviceId]?.keys?.toList().orEmpty()

    private fun proxy(deviceId: String, kind: String): Int {
        val kinds = proxies.computeIfAbsent(deviceId) { ConcurrentHashMap() }
        return kinds.computeIfAbsent(kind) {
            ServerSocket(0, 50, address).also { server -> acceptLoop(server) { openStream(deviceId, kind, it) } }
        }.localPort
    }

    private fun acceptLoop(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: continue
            thread(isDaemon = true) { runCatching { handle(socket) }.onFailure { socket.close() } }
        }
    }

    private fun send(writer: Writer, message: Map<String, Any?>) = synchronized(writer) {
        writer.write(gson.toJson(message) + "\n")
        writer.flush()
    }

    private fun handleTunnel(socket: Socket): Unit = socket.use {
        val reader = socket.getInputStream().bufferedReader()
        val writer = socket.getOutputStream().bufferedWriter()
        val auth = JsonParser.parseString(reader.readLine() ?: return).asJsonObject
        val deviceId = auth.get("device_id")?.asString.orEmpty()
        if (auth.get("type")?.asString != "auth" || tokens[deviceId] == null || tokens[deviceId] != auth.get("token")?.asString) {
            send(writer, mapOf("type" to "auth_failed", "message" to "invalid tunnel token"))
            return
        }
        val tunnel = Tunnel(socket, writer)
        tunnels.put(deviceId, tunnel)?.socket?.close()
        send(writer, mapOf("type" to "auth_ok"))
        try {
            while (true) {
                val line = runCatching { reader.readLine() }.getOrNull() ?: break
                if (JsonParser.parseString(line).asJsonObject.get("type")?.asString == "ping") {
                    send(writer, mapOf("type" to "pong"))
                }
            }
        } finally {
            tunnels.remove(deviceId, tunnel)
        }
    }

    private fun openStream(deviceId: String, kind: String, client: Socket) {
        val tunnel = tunnels[deviceId] ?: return client.close()
        val sessionId = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        pending[sessionId] = Pending(STREAM_TYPES.getValue(kind), token, client)
        val message = mutableMapOf<String, Any?>(
            "type" to "open_stream", "kind" to kind, "session_id" to sessionId, "lease_id" to sessionId,
            "gateway_id" to "relay-stand-in", "device_id" to deviceId, "data_host" to host,
            "data_port" to dataPort, "one_time_token" to token,
        )
        if (kind == "sstp") {
            message["auth_protocol"] = sstpAuthProtocol
            message["credentials"] = HashMap(sstpAccounts)
        }
        runCatching { send(tunnel.writer, message) }.onFailure { pending.remove(sessionId)?.client?.close() }
        thread(isDaemon = true) {
            runCatching { Thread.sleep(PENDING_TIMEOUT_MS) }
            pending.remove(sessionId)?.client?.close()
        }
    }

    private fun handleData(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val head = ByteArray(8).also { input.readFully(it) }
        val json = ByteArray(((head[6].toInt() and 0xFF) shl 8) or (head[7].toInt() and 0xFF)).also { input.readFully(it) }
        val hello = JsonParser.parseString(String(json, Charsets.UTF_8)).asJsonObject
        val sessionId = hello.get("session_id")?.asString.orEmpty()
        val stream = pending[sessionId]
        if (String(head, 0, 4, Charsets.US_ASCII) != "PCSG" || stream == null ||
            stream.streamType != head[5].toInt() || stream.token != hello.get("one_time_token")?.asString ||
            !pending.remove(sessionId, stream)
        ) {
            return socket.close()
        }
        join(stream.client, socket)
    }

    companion object {
        private const val PENDING_TIMEOUT_MS = 10_000L
        private val gson = Gson()
        private val STREAM_TYPES = mapOf("sstp" to 0x30, "adb" to 0x31, "wireless_pair" to 0x32, "wireless_connect" to 0x33)

        /** Copies bytes both ways until either side closes, then closes both. */
        fun join(a: Socket, b: Socket) {
            val back = thread(isDaemon = true) {
                runCatching { b.getInputStream().copyTo(a.getOutputStream()) }
                a.close(); b.close()
            }
            runCatching { a.getInputStream().copyTo(b.getOutputStream()) }
            a.close(); b.close()
            back.join()
        }
    }
}
