/*
 * Exercises MainActivity with a TunnelService that the test creates itself, covering the account
 * and version labels, device registration, connect and logout, the ADB readiness dialog and
 * wireless pairing. Robolectric neither runs started services nor binds them by itself, so
 * launch() hands the service's binder to bindService and startRequestedService() replays the
 * ACTION_START intent the activity sent; the After step stops the tunnel and waits for
 * DISCONNECTED. Dialogs appear through main-looper posts and background probes, so helpers idle
 * the looper or poll with awaitUntil before reading them. The pairing tests also fake NSD
 * discovery and pass bytes through the relay to a local socket.
 */
package com.quavivia.tunnel.ui

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quavivia.tunnel.R
import com.quavivia.tunnel.TestSupport
import com.quavivia.tunnel.TestSupport.awaitUntil
import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.databinding.ActivityMainBinding
import com.quavivia.tunnel.service.TunnelService
import com.quavivia.tunnel.service.TunnelService.ConnectionState
import com.quavivia.tunnel.util.AdbChecker
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = TunnelApplication.instance.preferencesManager
    private lateinit var activity: MainActivity
    private lateinit var binding: ActivityMainBinding
    /**
     * Set only by launch(); it stays null for tests that never launch, and the After step then
     * does nothing.
     */
    private var service: ServiceController<TunnelService>? = null

    @Before
    fun signIn() {
        TestSupport.api
        // Every test starts signed in; signedOutUserGoesToLogin clears the auth itself.
        TestSupport.signIn()
    }

    @After
    fun stopService() {
        service?.get()?.stopTunnel()
        // Waiting for DISCONNECTED means the tunnel a test started has wound down before the next
        // test begins.
        service?.let { controller -> awaitUntil { controller.get().connectionState.value == ConnectionState.DISCONNECTED } }
    }

    /** Opens the main screen; the test plays the host's part of creating and binding TunnelService. */
    private fun launch() {
        // Created before the activity, so a bindService made while the activity sets up is
        // answered with this instance's onBind binder.
        service = Robolectric.buildService(TunnelService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, TunnelService::class.java), it.get().onBind(null)
            )
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        binding = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    private fun registerDevice() {
        binding.btnRegister.performClick()
        // The preference proves that registration finished, and the re-enabled button shows that
        // the screen has handled the result.
        awaitUntil { prefs.isDeviceRegistered() && binding.btnRegister.isEnabled }
    }

    /** Does the host's part of startForegroundService for the intent MainActivity sent. */
    private fun startRequestedService(): TunnelService {
        // Robolectric only records startForegroundService. The newest ACTION_START intent is
        // delivered to the already created service, and last throws if the activity sent none.
        val intent = shadowOf(app).allStartedServices.last { it.action == TunnelService.ACTION_START }
        val controller = service!!
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        controller.withIntent(intent).startCommand(0, 1)
        awaitUntil { controller.get().connectionState.value == ConnectionState.CONNECTED }
        return controller.get()
    }

    /**
     * Unlike the other screens' helpers, this passes if any toast in the test showed the text, not
     * only the latest one.
     */
    private fun toast(id: Int) = assertTrue(ShadowToast.showedToast(activity.getString(id)))

    private fun latestDialog(): Dialog {
        // Idling runs pending main-looper posts, so a dialog shown by a posted task exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun dialogMessage(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        // Gives null when there is no dialog or no standard message view, which lets callers poll
        // until a message appears.
        return ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    private fun clickPositive() {
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only an AlertDialog has getButton, so the latest dialog must be one; idling after the
        // click runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mainScreenShowsAccountAndRegistersDevice() {
        launch()
        assertEquals(prefs.getPhone(), binding.tvPhone.text.toString())
        assertEquals(activity.getString(R.string.label_app_version_format, "1.0"), binding.tvAppVersion.text.toString())
        assertEquals(activity.getString(R.string.registration_status_unregistered), binding.tvRegistrationStatus.text.toString())
        assertEquals(activity.getString(R.string.status_disconnected), binding.tvTunnelStatus.text.toString())
        assertEquals(activity.getString(R.string.status_remote_unavailable), binding.tvRemoteStatus.text.toString())

        binding.btnConnect.performClick()
        toast(R.string.toast_register_first)
        assertTrue(shadowOf(app).allStartedServices.none { it.action == TunnelService.ACTION_START })

        registerDevice()
        assertEquals(activity.getString(R.string.registration_status_registered), binding.tvRegistrationStatus.text.toString())
        assertTrue(prefs.getTunnelToken()!!.isNotEmpty())
        assertEquals(TestSupport.relay.tunnelPort, prefs.getTunnelPort())
    }

    @Test
    fun signedOutUserGoesToLogin() {
        // With the auth cleared before the activity is built, it goes straight to LoginActivity
        // and finishes; no service is launched here.
        prefs.clearAuth()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        assertTrue(controller.get().isFinishing)
    }

    /** Clicks a button that probes the ADB port off the main thread and then shows a new ADB dialog. */
    private fun awaitNewAdbDialog(click: () -> Unit): Dialog {
        // Compared by identity, so the previous dialog, even if still showing, cannot pass as the
        // new one.
        val before = ShadowDialog.getLatestDialog()
        click()
        awaitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * One title per child row of containerActions, in order, so the list names which setup steps
     * the dialog asks for.
     */
    private fun guideTitles(dialog: Dialog) = dialog.findViewById<LinearLayout>(R.id.containerActions).let { actions ->
        (0 until actions.childCount).map { actions.getChildAt(it).findViewById<TextView>(R.id.tvActionTitle).text.toString() }
    }

    @Test
    fun adbDialogAndMainScreenProbeThePortBeforeShowingTheStatus() {
        // Called here and before each later check that must see the port's current state, since
        // each check follows a change of settings or listener.
        AdbChecker.clearPortCache()
        launch()
        var dialog = awaitNewAdbDialog { binding.btnCheckAdb.performClick() }
        // With nothing enabled the ready line is hidden and only the developer-mode step is
        // offered, its steps numbered from "1. ".
        assertEquals(View.GONE, dialog.findViewById<TextView>(R.id.tvReady).visibility)
        assertEquals(listOf(activity.getString(R.string.adb_action_enable_developer_title)), guideTitles(dialog))
        val guide = dialog.findViewById<LinearLayout>(R.id.containerActions).getChildAt(0)
        assertTrue(guide.findViewById<TextView>(R.id.tvActionSteps).text.startsWith("1. "))
        guide.findViewById<View>(R.id.btnOpenSettings).performClick()
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(activity.getString(R.string.status_adb_not_ready), binding.tvAdbStatus.text.toString())

        // Turns on developer options, USB debugging, wireless ADB and the port setting, so only an
        // open port is still missing.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        Settings.Global.putInt(app.contentResolver, "adb_port", AdbChecker.ADB_PORT)
        // The test holds its own listener on 127.0.0.1:5555 for as long as the port must be open.
        ServerSocket().use { adbd ->
            adbd.reuseAddress = true
            // reuseAddress, set just above, lets the bind succeed even while the port is still
            // held in TIME_WAIT from an earlier socket.
            adbd.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), AdbChecker.ADB_PORT))
            // The open dialog's positive button runs the check again and shows a new dialog; with
            // the listener bound, it shows the ready line and no steps.
            dialog = awaitNewAdbDialog { (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            assertEquals(View.VISIBLE, dialog.findViewById<TextView>(R.id.tvReady).visibility)
            assertEquals(activity.getString(R.string.adb_ready_indicator), dialog.findViewById<TextView>(R.id.tvReady).text.toString())
            assertEquals(emptyList<String>(), guideTitles(dialog))
            dialog.dismiss()

            AdbChecker.clearPortCache()
            dialog = awaitNewAdbDialog { binding.btnCheckAdb.performClick() }
            assertEquals(View.VISIBLE, dialog.findViewById<TextView>(R.id.tvReady).visibility)

            AdbChecker.clearPortCache()
            // A freshly built activity probes on its own at start-up, and its status line must
            // reach the ready text without any click.
            val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val line = restarted.findViewById<TextView>(R.id.tvAdbStatus)
            awaitUntil { line.text == activity.getString(R.string.adb_status_ready) }
        }
        // Leaving use closed the listener, so with the settings still on, the next check offers
        // only the port step.
        AdbChecker.clearPortCache()
        dialog = awaitNewAdbDialog { (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertEquals(View.GONE, dialog.findViewById<TextView>(R.id.tvReady).visibility)
        assertEquals(listOf(activity.getString(R.string.adb_action_enable_port_title)), guideTitles(dialog))
    }

    @Test
    fun logoutWhenDisconnectedClearsAuth() {
        launch()
        binding.btnLogout.performClick()
        // Not connected, so the plain logout message is asked; confirming clears auth and opens
        // LoginActivity.
        assertEquals(activity.getString(R.string.dialog_logout_message),
            dialogMessage())
        clickPositive()
        assertFalse(prefs.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun connectShowsStatusAndLogoutDisconnectsFirst() {
        launch()
        registerDevice()
        // Connect sends ACTION_START; once the service is started by hand the screen must show
        // connected, offer disconnect and report the remote side ready.
        binding.btnConnect.performClick()
        val tunnel = startRequestedService()
        awaitUntil { binding.tvTunnelStatus.text == activity.getString(R.string.status_connected) }
        assertEquals(activity.getString(R.string.btn_disconnect), binding.btnConnect.text.toString())
        awaitUntil { binding.tvRemoteStatus.text == activity.getString(R.string.status_remote_ready) }

        binding.btnLogout.performClick()
        // While connected the logout dialog uses the connected message; confirming both signs out
        // and leaves the tunnel DISCONNECTED with the disconnected toast.
        assertEquals(activity.getString(R.string.dialog_logout_connected_message),
            dialogMessage())
        clickPositive()
        awaitUntil { !prefs.isLoggedIn() }
        assertEquals(ConnectionState.DISCONNECTED, tunnel.connectionState.value)
        toast(R.string.toast_disconnected)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun wirelessPairingConnectsFirstThenJoinsTheRelayToTheFoundEndpoints() {
        launch()
        registerDevice()
        // Wireless pairing while disconnected first asks for the tunnel, shown by the connecting
        // toast and by an ACTION_START intent that the test then delivers.
        binding.btnWirelessPair.performClick()
        toast(R.string.toast_wireless_pairing_connecting_tunnel)
        startRequestedService()

        // Loopback socket on an ephemeral port with backlog 1, acting as the phone's pairing
        // endpoint; discovery reports its port for the pairing service.
        val phonePairing = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        for ((type, port) in listOf("_adb-tls-pairing._tcp." to phonePairing.localPort, "_adb-tls-connect._tcp." to 37000)) {
            awaitUntil { nsd.getDiscoveryListeners(type)?.isNotEmpty() == true }
            val found = NsdServiceInfo().apply { serviceName = "adb-$port"; serviceType = type }
            nsd.getDiscoveryListeners(type)!!.single().onServiceFound(found)
            // Advances the main looper 300 ms so that work the activity scheduled after discovery
            // runs before the resolve listener is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            awaitUntil { nsd.getResolveListeners(found)?.isNotEmpty() == true }
            nsd.getResolveListeners(found)!!.single().onServiceResolved(found.apply {
                host = InetAddress.getByName("127.0.0.1")
                setPort(port)
            })
        }
        // Both endpoints were found, so the dialog takes the automatic path and its form holds
        // only the pairing code.
        awaitUntil { dialogMessage() == activity.getString(R.string.adb_wireless_pair_auto_message) }
        val form = latestDialog().window!!.decorView.editTexts()
        assertEquals(1, form.size)
        form[0].setText("123456")
        clickPositive()
        toast(R.string.toast_wireless_pairing_starting)

        val host = TestSupport.relay.host
        var pairPort = 0
        awaitUntil {
            val text = dialogMessage().orEmpty()
            pairPort = Regex("adb pair [^:]+:(\\d+)").find(text)?.groupValues?.get(1)?.toInt() ?: 0
            pairPort != 0
        }
        // Plays the phone: it accepts one connection, reads 4 bytes and writes them back reversed.
        val phoneSide = thread {
            phonePairing.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(4).reversedArray()) }
        }
        // Writing 1,2,3,4 to the relay's pair port and reading 4,3,2,1 back proves that traffic
        // reaches the phone's pairing socket and returns.
        Socket(host, pairPort).use { remote ->
            remote.getOutputStream().write(byteArrayOf(1, 2, 3, 4))
            assertTrue(byteArrayOf(4, 3, 2, 1).contentEquals(remote.getInputStream().readNBytes(4)))
        }
        phoneSide.join()
        phonePairing.close()
    }

    @Test
    fun manualPairingEntryIsCheckedThenConnectButtonDisconnects() {
        launch()
        registerDevice()
        // Connected first, so wireless pairing need not start the tunnel; no NSD service is
        // reported, and idling a second on each poll lets the activity fall back to the manual
        // form.
        binding.btnConnect.performClick()
        startRequestedService()
        binding.btnWirelessPair.performClick()
        awaitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            dialogMessage() == activity.getString(R.string.adb_wireless_pair_manual_fallback)
        }
        // The manual form's three fields in layout order: pairing code, pairing address, connect
        // address.
        val (code, pair, connect) = latestDialog().window!!.decorView.editTexts()
        code.setText("123456")
        // A host without a port is refused with the invalid-address toast.
        pair.setText("localhost")
        connect.setText("127.0.0.1:40000")
        clickPositive()
        toast(R.string.adb_wireless_pair_invalid_address)

        binding.btnWirelessPair.performClick()
        // Waits for a new three-field form whose code field is empty, so the earlier form with its
        // filled code is not taken by mistake.
        awaitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            ShadowDialog.getLatestDialog()?.window?.decorView?.editTexts()?.let { it.size == 3 && it[0].text.isEmpty() } == true
        }
        val fields = latestDialog().window!!.decorView.editTexts()
        // Both addresses are valid now, so only the non-numeric code "12a" is left to be refused.
        fields[0].setText("12a")
        fields[1].setText("127.0.0.1:37000")
        fields[2].setText("127.0.0.1:40000")
        clickPositive()
        toast(R.string.adb_wireless_pair_invalid_code)

        // Pressing connect again while connected asks, then disconnects.
        binding.btnConnect.performClick()
        assertEquals(activity.getString(R.string.dialog_disconnect_message), dialogMessage())
        clickPositive()
        awaitUntil { binding.tvTunnelStatus.text == activity.getString(R.string.status_disconnected) }
        assertEquals(activity.getString(R.string.btn_connect), binding.btnConnect.text.toString())
        toast(R.string.toast_disconnected)
    }

    /**
     * Depth-first over the view tree with children in index order, which is why the callers above
     * can pick fields by position.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }
}
