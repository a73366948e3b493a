// A stand-in for the API server behind PreferencesManager.getApiServer(), for runs and tests only:
// accounts, codes, tokens and devices live in memory; device, remote and wireless ADB calls go to a RelayStandIn.
package com.quavivia.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Answers ApiResponse{code,msg,data} envelopes: code 0 on success, 1 with msg on a refused request,
 * 401 "unauthorized" (HTTP 401) without a valid Bearer token. Codes are printed on stdout.
 */
class ApiStandIn(private val relay: RelayStandIn, private val host: String = "127.0.0.1", private val port: Int = 0) {

    private class Account(val uid: String, val phone: String, val password: String)
    private class Device(val id: String, val owner: String, val cabinetKey: String, val tunnelToken: String)
    private class Failure(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private val lastCodes = HashMap<String, String>()
    private val tokens = HashMap<String, Account>()
    private val devices = HashMap<String, Device>()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://$host:${server.address.port}"

    fun start(): ApiStandIn {
        server = HttpServer.create(InetSocketAddress(host, port), 0)
        server.createContext("/") { handle(it) }
        server.executor = executor
        server.start()
        return this
    }

    fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The last code sent to [phone] (the one printed on stdout). */
    @Synchronized
    fun lastCode(phone: String): String? = lastCodes[phone]

    private fun handle(exchange: HttpExchange) {
        val (status, envelope) = try {
            200 to mapOf("code" to 0, "msg" to "ok", "data" to route(exchange))
        } catch (e: Failure) {
            e.status to mapOf("code" to if (e.status == 200) 1 else e.status, "msg" to e.message)
        } catch (e: Exception) {
            500 to mapOf("code" to 500, "msg" to e.toString())
        }
        val bytes = gson.toJson(envelope).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(exchange: HttpExchange): Any? {
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val json = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
        fun field(name: String) = json.get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /api/auth/send-code" -> sendCode(field("phone"), field("type").ifEmpty { "login" })
            "POST /api/auth/login" -> {
                val account = accounts[field("account")] ?: fail("account not found")
                if (account.password != field("password")) fail("wrong password")
                signIn(account)
            }
            "POST /api/auth/login-by-code" -> {
                useCode("login", field("phone"), field("code"))
                signIn(accounts[field("phone")] ?: fail("account not found"))
            }
            "POST /api/auth/register" -> {
                val phone = field("phone")
                if (phone in accounts) fail("account already exists")
                if (field("password").isEmpty()) fail("password is required")
                useCode("register", phone, field("captcha"))
                accounts[phone] = Account("u" + (100000 + accounts.size), phone, field("password"))
                null
            }
            "POST /api/device/register" -> registerDevice(user(exchange), json)
            "POST /api/remote/start" -> startRemote(device(exchange, field("device_id")))
            "GET /api/relay/device-status" -> deviceStatus(device(exchange, query["device_id"].orEmpty()))
            "POST /api/remote/stop" -> {
                val device = device(exchange, field("device_id"))
                relay.closeProxies(device.id)
                mapOf("device_id" to device.id, "status" to "stopped", "relay_id" to RELAY_ID, "message" to "remote access stopped")
            }
            "POST /api/wireless-adb/start" -> startWireless(device(exchange, field("device_id")), field("pair_code"))
            else -> throw Failure(404, "not found: ${exchange.requestMethod} ${exchange.requestURI.path}")
        }
    }

    private fun fail(message: String): Nothing = throw Failure(200, message)

    private fun sendCode(phone: String, type: String): Any? {
        if (phone.isEmpty()) fail("phone is required")
        when (type) {
            "login" -> if (phone !in accounts) fail("account not found")
            "register" -> if (phone in accounts) fail("account already exists")
            else -> fail("unknown code type: $type")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$type:$phone"] = code
        lastCodes[phone] = code
        println("[api] code for $phone: $code")
        return null
    }

    private fun useCode(type: String, phone: String, code: String) {
        val sent = codes["$type:$phone"] ?: fail("no code was sent to this phone")
        if (code.isEmpty()) fail("code is required")
        if (code != sent) fail("wrong code")
        codes.remove("$type:$phone")
    }

    private fun signIn(account: Account): Any {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return mapOf("token" to token, "uid" to account.uid, "phone" to account.phone)
    }

    private fun user(exchange: HttpExchange): Account =
        tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: throw Failure(401, "unauthorized")

    private fun device(exchange: HttpExchange, deviceId: String): Device {
        val user = user(exchange)
        return devices.values.find { it.id == deviceId && it.owner == user.uid } ?: fail("device not found")
    }

    private fun registerDevice(user: Account, json: JsonObject): Any {
        val key = json.get("install_id")?.asString ?: fail("install_id is required")
        val device = devices[key]?.takeIf { it.owner == user.uid } ?: Device(
            "dev-" + (1000 + devices.size), user.uid, UUID.randomUUID().toString(), UUID.randomUUID().toString()
        ).also {
            devices[key] = it
            relay.registerDevice(it.id, it.tunnelToken)
            println("[api] device ${it.id} registered for ${user.phone}: ${json.get("model")?.asString}")
        }
        return mapOf(
            "device_id" to device.id, "cabinet_key" to device.cabinetKey, "tunnel_token" to device.tunnelToken,
            "relay_server" to relay.host, "relay_port" to relay.dataPort, "tunnel_port" to relay.tunnelPort
        )
    }

    private fun startRemote(device: Device): Any {
        if (!relay.isConnected(device.id)) fail("device tunnel is not connected")
        val port = relay.openAdbProxy(device.id)
        val ready = "adb" in relay.streams(device.id)
        println("[api] remote adb for ${device.id}: adb connect ${relay.host}:$port")
        return mapOf(
            "device_id" to device.id, "status" to if (ready) "ready" else "starting", "relay_id" to RELAY_ID,
            "relay_host" to relay.host, "relay_port" to relay.dataPort, "adb_proxy_port" to port,
            "remote_ready" to ready, "message" to "adb connect ${relay.host}:$port"
        )
    }

    private fun deviceStatus(device: Device): Any {
        val connected = relay.isConnected(device.id)
        val streams = relay.streams(device.id)
        val ready = connected && "adb" in streams
        return mapOf(
            "device_id" to device.id, "remote_ready" to ready,
            "status" to if (ready) "ready" else if (connected) "connected" else "offline",
            "streams" to streams, "required_streams" to listOf("adb")
        )
    }

    private fun startWireless(device: Device, pairCode: String): Any {
        if (!relay.isConnected(device.id)) fail("device tunnel is not connected")
        val (pairPort, connectPort) = relay.openWirelessProxies(device.id)
        val message = "adb pair ${relay.host}:$pairPort $pairCode, then adb connect ${relay.host}:$connectPort"
        println("[api] wireless adb for ${device.id}: $message")
        return mapOf(
            "device_id" to device.id, "status" to "ready", "relay_id" to RELAY_ID, "relay_host" to relay.host,
            "relay_port" to relay.dataPort, "pair_proxy_port" to pairPort, "connect_proxy_port" to connectPort,
            "remote_ready" to true, "message" to message
        )
    }

    private companion object {
        const val RELAY_ID = "relay-stand-in"
    }
}
