package com.quavivia.tunnel

import android.os.Looper
import com.quavivia.stubs.ApiStandIn
import com.quavivia.stubs.RelayStandIn
import com.quavivia.tunnel.network.ApiClient
import com.quavivia.tunnel.network.ApiResult
import com.quavivia.tunnel.network.LoginResponse
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/** One relay + API stand-in per test class loader (Robolectric sandbox), with the app pointed at it. */
object TestSupport {
    const val PASSWORD = "abc123"
    val relay: RelayStandIn by lazy { RelayStandIn().start() }
    private val standIn by lazy { ApiStandIn(relay).start() }
    private val phones = AtomicInteger()

    /** The API stand-in; sets quavivia.api.server to it (the property is JVM-wide, each sandbox has its own stand-in). */
    val api: ApiStandIn get() = standIn.also { System.setProperty("quavivia.api.server", it.baseUrl) }

    /** A mainland phone number no account of this stand-in uses. */
    fun newPhone(): String = "139%08d".format(phones.incrementAndGet())

    /** Registers an account through the API with the code the stand-in sent. */
    fun createAccount(phone: String = newPhone(), password: String = PASSWORD): String = runBlocking {
        val api = api
        val client = ApiClient.getInstance()
        check(client.sendCode(phone, "register") is ApiResult.Success)
        check(client.register(phone, password, api.lastCode(phone)!!) is ApiResult.Success)
        phone
    }

    /** Creates an account and signs it in as LoginActivity does (token, uid and phone saved). */
    fun signIn(): LoginResponse = runBlocking {
        val phone = createAccount()
        val login = (ApiClient.getInstance().login(phone, PASSWORD) as ApiResult.Success).data
        TunnelApplication.instance.preferencesManager.apply {
            setAuthToken(login.token)
            setUserId(login.uid)
            setPhone(login.phone ?: phone)
        }
        login
    }

    /** Idles the main looper until [condition] holds (Dispatchers.IO work posts back to it); fails after [timeoutMs]. */
    fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            Thread.sleep(10)
        }
    }
}
