package com.quavivia.tunnel.network

import com.google.gson.Gson
import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.util.DeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * API客户端：JSON over HTTP，响应包在 ApiResponse{code,msg,data} 中，code 0 表示成功
 * API client: JSON over HTTP, answers wrapped in ApiResponse{code,msg,data}, code 0 means success
 */
class ApiClient private constructor() {

    private val gson = Gson()
    private val prefs get() = TunnelApplication.instance.preferencesManager

    suspend fun sendCode(phone: String, type: String = "login"): ApiResult<Unit> =
        call("POST", "/api/auth/send-code", mapOf("phone" to phone, "type" to type), Unit::class.java)

    suspend fun login(account: String, password: String): ApiResult<LoginResponse> =
        call("POST", "/api/auth/login", mapOf("account" to account, "password" to password), LoginResponse::class.java)

    suspend fun loginByCode(phone: String, code: String): ApiResult<LoginResponse> =
        call("POST", "/api/auth/login-by-code", mapOf("phone" to phone, "code" to code), LoginResponse::class.java)

    suspend fun register(phone: String, password: String, captcha: String): ApiResult<Unit> =
        call("POST", "/api/auth/register", mapOf("phone" to phone, "password" to password, "captcha" to captcha), Unit::class.java)

    suspend fun registerDevice(
        identity: DeviceIdentity,
        installId: String,
        name: String,
        model: String,
        androidVersion: String
    ): ApiResult<RegisterDeviceResponse> = call(
        "POST", "/api/device/register", mapOf(
            "android_id" to identity.androidId,
            "device_fingerprint" to identity.deviceFingerprint,
            "install_id" to installId,
            "name" to name,
            "model" to model,
            "android_version" to androidVersion
        ), RegisterDeviceResponse::class.java, auth = true
    )

    suspend fun startRemote(deviceId: String): ApiResult<StartRemoteResponse> =
        call("POST", "/api/remote/start", mapOf("device_id" to deviceId), StartRemoteResponse::class.java, auth = true)

    suspend fun getRelayDeviceStatus(deviceId: String): ApiResult<RelayDeviceStatusResponse> = call(
        "GET", "/api/relay/device-status?device_id=" + URLEncoder.encode(deviceId, "UTF-8"), null,
        RelayDeviceStatusResponse::class.java, auth = true
    )

    suspend fun stopRemote(deviceId: String): ApiResult<StopRemoteResponse> =
        call("POST", "/api/remote/stop", mapOf("device_id" to deviceId), StopRemoteResponse::class.java, auth = true)

    suspend fun startWirelessAdb(
        deviceId: String,
        pairHost: String,
        pairPort: Int,
        connectHost: String,
        connectPort: Int,
        pairCode: String
    ): ApiResult<WirelessAdbStartResponse> = call(
        "POST", "/api/wireless-adb/start", mapOf(
            "device_id" to deviceId,
            "pair_host" to pairHost,
            "pair_port" to pairPort,
            "connect_host" to connectHost,
            "connect_port" to connectPort,
            "pair_code" to pairCode
        ), WirelessAdbStartResponse::class.java, auth = true
    )

    /**
     * 发送请求并解析 data；服务器的 msg 或连接失败的消息成为 Error
     * Sends the request and parses data; the server's msg or the failure's message becomes Error
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: Any?,
        type: Class<T>,
        auth: Boolean = false
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(prefs.getApiServer().trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Accept", "application/json")
                if (auth) prefs.getAuthToken()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                }
                val status = connection.responseCode
                val text = (if (status < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                val response = runCatching { gson.fromJson(text, ApiResponse::class.java) }.getOrNull()
                when {
                    response == null -> ApiResult.Error(if (status == 401) "unauthorized" else "HTTP $status")
                    response.code != 0 -> ApiResult.Error(response.msg ?: "error ${response.code}")
                    type == Unit::class.java -> @Suppress("UNCHECKED_CAST") (ApiResult.Success(Unit) as ApiResult<T>)
                    else -> gson.fromJson(gson.toJsonTree(response.data), type)?.let { ApiResult.Success(it) }
                        ?: ApiResult.Error("empty response")
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            ApiResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15_000

        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(): ApiClient = instance ?: synchronized(this) {
            instance ?: ApiClient().also { instance = it }
        }
    }
}
