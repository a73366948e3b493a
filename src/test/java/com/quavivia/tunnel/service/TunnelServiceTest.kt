package com.quavivia.tunnel.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.quavivia.sstpserver.MsChapV2
import com.quavivia.sstpserver.PppConstants
import com.quavivia.sstpserver.SstpClient
import com.quavivia.sstpserver.toHexUpper
import com.quavivia.tunnel.R
import com.quavivia.tunnel.TestSupport
import com.quavivia.tunnel.TestSupport.awaitUntil
import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.network.ApiClient
import com.quavivia.tunnel.network.ApiResult
import com.quavivia.tunnel.service.TunnelService.ConnectionState
import com.quavivia.tunnel.util.DeviceIdentity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val app get() = TunnelApplication.instance
    private val prefs get() = app.preferencesManager
    private val relay get() = TestSupport.relay
    private lateinit var deviceId: String
    private lateinit var controller: ServiceController<TunnelService>
    private val service get() = controller.get()

    @Before
    fun registerDevice() {
        // These static timings are set before each test, so values changed inside a test do not
        // carry into the next one.
        TunnelService.heartbeatIntervalMs = 300
        TunnelService.reconnectBaseDelayMs = 2_000
        TunnelService.remotePollIntervalMs = 50
        TestSupport.api
        TestSupport.signIn()
        val device = runBlocking {
            ApiClient.getInstance().registerDevice(DeviceIdentity.current(app), prefs.getInstallId(), "Test", "Pixel", "15")
        } as ApiResult.Success
        // Saving the registered device's key, token, relay host and ports is what the service
        // reads to connect.
        with(device.data) { prefs.setDeviceInfo(deviceId, cabinetKey, tunnelToken, relayServer, relayPort, tunnelPort) }
        deviceId = device.data.deviceId
    }

    @After
    fun destroy() {
        // `controller` is set only when a test started the service.
        if (::controller.isInitialized) controller.destroy()
    }

    private fun start(): TunnelService {
        val intent = Intent(app, TunnelService::class.java).setAction(TunnelService.ACTION_START)
        controller = Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 1)
        return service
    }

    private fun awaitState(state: ConnectionState) = awaitUntil { service.connectionState.value == state }

    /**
     * The service posts its status under id 1001, and this reads that notification's body text.
     */
    private fun notificationText(): CharSequence? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT)

    @Test
    fun connectsInTheForegroundKeepsAliveAndStopsFromTheNotification() {
        start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(TunnelApplication.CHANNEL_TUNNEL_SERVICE, notification.channelId)
        assertTrue(prefs.isTunnelDesiredRunning())
        awaitState(ConnectionState.CONNECTED)
        assertTrue(relay.isConnected(deviceId))
        assertEquals(app.getString(R.string.notification_text_connected), notificationText())

        // Longer than three heartbeat periods: pings keep the relay answering, so no reconnect.
        Thread.sleep(1_500)
        assertEquals(ConnectionState.CONNECTED, service.connectionState.value)

        val stop = notification.actions.single()
        assertEquals(app.getString(R.string.notification_action_stop), stop.title)
        // The stop button's pending intent is delivered straight to `onStartCommand`, which acts
        // like the user tapping it.
        service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        awaitState(ConnectionState.DISCONNECTED)
        assertFalse(prefs.isTunnelDesiredRunning())
        awaitUntil { !relay.isConnected(deviceId) }
    }

    @Test
    fun wrongTokenEndsInErrorWithoutReconnecting() {
        prefs.setDeviceInfo(deviceId, "key", "wrong-token", relay.host, relay.dataPort, relay.tunnelPort)
        // The reconnect delay is cut to 50 ms, so the 300 ms sleep below would have shown a retry
        // if one were scheduled.
        TunnelService.reconnectBaseDelayMs = 50
        start()
        awaitState(ConnectionState.ERROR)
        assertEquals(app.getString(R.string.status_auth_failed_format, "invalid tunnel token"), service.statusMessage.value)
        assertFalse(prefs.isTunnelDesiredRunning())
        Thread.sleep(300)
        assertEquals(ConnectionState.ERROR, service.connectionState.value)
        assertFalse(relay.isConnected(deviceId))
    }

    @Test
    fun droppedConnectionIsReconnectedAfterAWait() {
        TunnelService.reconnectBaseDelayMs = 400
        start()
        awaitState(ConnectionState.CONNECTED)
        relay.dropConnection(deviceId)
        awaitState(ConnectionState.RECONNECTING)
        // The 400 ms base delay appears in the status as "1s".
        assertEquals(app.getString(R.string.status_reconnecting_format, "1s"), service.statusMessage.value)
        assertEquals(app.getString(R.string.notification_text_reconnecting), notificationText())
        awaitState(ConnectionState.CONNECTED)
        assertTrue(relay.isConnected(deviceId))
    }

    @Test
    fun remoteStartReachesReadyAndTheStopIsReported() {
        start()
        awaitState(ConnectionState.CONNECTED)
        awaitUntil { service.remoteReady.value && !service.remoteStarting.value }
        assertEquals(app.getString(R.string.status_remote_ready), service.statusMessage.value)
        assertEquals(listOf("adb"), relay.streams(deviceId))

        service.stopTunnel()
        awaitState(ConnectionState.DISCONNECTED)
        assertEquals(emptyList<String>(), relay.streams(deviceId))
    }

    @Test
    fun adbStreamReachesThePhonesAdbdAndBack() {
        start()
        awaitUntil { service.remoteReady.value }
        // The proxy port is a relay socket whose traffic goes through the tunnel to port 5555 on
        // the phone.
        val proxyPort = relay.openAdbProxy(deviceId)

        // No adbd on the phone yet.
        Socket(relay.host, proxyPort).close()
        // A connection with nothing listening on 5555 must give the not-found error.
        awaitUntil { service.adbErrorMessage.value == app.getString(R.string.adb_error_not_found) }

        ServerSocket().use { adbd ->
            adbd.reuseAddress = true
            adbd.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 5555))
            thread(isDaemon = true) {
                while (true) {
                    val peer = runCatching { adbd.accept() }.getOrNull() ?: break
                    // Each accepted peer echoes its bytes back, so the test sees its own bytes
                    // after they cross the relay, the tunnel and the service.
                    thread(isDaemon = true) { peer.use { it.getInputStream().copyTo(it.getOutputStream()) } }
                }
            }
            Socket(relay.host, proxyPort).use { client ->
                client.soTimeout = 5_000
                client.getOutputStream().write("CNXN".toByteArray())
                assertEquals("CNXN", String(client.getInputStream().readNBytes(4)))
                assertTrue(service.adbForwarding.value)
                assertEquals(null, service.adbErrorMessage.value)
            }
            // Closing the client ends the stream, and forwarding must then stop.
            awaitUntil { !service.adbForwarding.value }
        }
    }

    @Test
    fun relaySstpStreamIsServedWithTheRelaysCredentials() {
        // One account is stored as plain text and one as an NT hash, so each login protocol is
        // tested against the form it accepts.
        relay.sstpAccounts["alice"] = "plain:secret"
        relay.sstpAccounts["bob"] = "nt-hash:" + MsChapV2.ntPasswordHash("secret").toHexUpper()
        start()
        awaitState(ConnectionState.CONNECTED)
        for (protocol in listOf("PAP", "MS_CHAP_V2")) {
            relay.sstpAuthProtocol = protocol
            // Each protocol gets a new SSTP connection to the relay, which the relay carries over
            // the tunnel to the service that serves it.
            SstpClient(Socket(relay.host, relay.sstpPort).apply { soTimeout = 5_000 }).use { client ->
                if (protocol == "PAP") {
                    client.start(SstpClient.PAP)
                    assertEquals(PppConstants.PAP_AUTHENTICATE_ACK, client.papLogin("alice", "secret"))
                } else {
                    client.start(SstpClient.MS_CHAP_V2)
                    assertEquals(PppConstants.CHAP_SUCCESS, client.chapLogin("bob", "secret").first)
                }
                val address = client.ipcp()
                // The address handed out comes from the 10.99.0.x pool.
                assertTrue(address.hostAddress!!.startsWith("10.99.0."))
                client.exchangeIcmpUdpAndTcp(address)
            }
        }
    }
}
