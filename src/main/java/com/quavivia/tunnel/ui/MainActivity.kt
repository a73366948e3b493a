/*
 * Shows the logged-in account's main screen and drives the tunnel through a bound TunnelService.
 * Between onStart and onStop the activity binds to the service, and onServiceConnected starts one
 * parent coroutine whose children run the observe functions against that service. The internal
 * helpers take a ConnectionState or a message and update the views and toasts. Logout and wireless
 * pairing can wait on a later connection state; the flags logoutAfterDisconnect and
 * pendingWirelessPairing hold that wait until a helper sees the awaited state. Device registration
 * and wireless pairing call the API client in lifecycleScope coroutines, then store or show the
 * result.
 */
package com.quavivia.tunnel.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quavivia.tunnel.R
import com.quavivia.tunnel.databinding.ActivityMainBinding
import com.quavivia.tunnel.network.ApiResult
import com.quavivia.tunnel.service.TunnelService
import com.quavivia.tunnel.service.TunnelService.ConnectionState
import com.quavivia.tunnel.util.AdbChecker
import com.quavivia.tunnel.util.DeviceIdentity
import com.quavivia.tunnel.util.WirelessAdbDiscovery
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Main screen: account and device status, the tunnel and remote status kept in step with
 * TunnelService while bound, and the device, tunnel, ADB and logout actions.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set only when the user is logged in, because onCreate returns before inflating otherwise;
     * onStart checks isInitialized for that case.
     */
    internal lateinit var binding: ActivityMainBinding
    private val prefs by lazy { PreferencesProvider() }
    private val apiClient by lazy { ApiClientProvider() }

    /**
     * Inserted into the ERROR status text by updateConnectionUI; it stays empty until something
     * assigns it.
     */
    internal var latestStatusMessage = ""
    /**
     * While the state is CONNECTED this outranks remoteReady, so the remote row shows "starting"
     * even if the service already reports ready.
     */
    internal var remoteStartInProgress = false

    /**
     * Null whenever the activity is unbound, so every read of service state through it yields null
     * and counts as an inactive tunnel.
     */
    private var tunnelService: TunnelService? = null
    private var bound = false
    private var observeJob: Job? = null
    /**
     * The previous state handed to showDisconnectToastIfNeeded; it starts as null, so an initial
     * DISCONNECTED shows no toast.
     */
    private var lastState: ConnectionState? = null
    /**
     * The last message seen by showRemoteStatusToastIfNeeded, so the same result message does not
     * toast twice in a row.
     */
    private var lastRemoteToast = ""
    /**
     * Set by confirmLogout when the tunnel must stop first; performLogoutAfterDisconnectIfNeeded
     * consumes it.
     */
    private var logoutAfterDisconnect = false
    /**
     * Set by onWirelessPairClicked when it had to start the tunnel;
     * continuePendingWirelessPairingIfReady consumes it.
     */
    private var pendingWirelessPairing = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as TunnelService.LocalBinder).getService()
            tunnelService = service
            // Cancels collectors from an earlier binding so two sets never update the views at
            // once.
            observeJob?.cancel()
            // One parent job for all collectors, so a single cancel in onServiceDisconnected or
            // onStop stops every one of them.
            observeJob = lifecycleScope.launch {
                launch { observeConnectionState(service) }
                launch { observeStatusMessage(service) }
                launch { observeRemoteStarting(service) }
                launch { observeAdbForwarding(service) }
                launch { observeAdbErrorMessage(service) }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            observeJob?.cancel()
            tunnelService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a login the activity hands off to LoginActivity and finishes before binding is
        // set.
        if (!prefs.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        binding.tvPhone.text = prefs.getPhone().orEmpty()
        binding.tvAppVersion.text = getString(
            R.string.label_app_version_format,
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        )
        updateRegistrationStatus()
        // Starts from the disconnected look until the bound service reports its real state.
        updateConnectionUI(ConnectionState.DISCONNECTED)
        // Runs ADB endpoint discovery off the click path, then refreshes the ADB line with
        // whatever it found.
        lifecycleScope.launch {
            AdbChecker.findAdbEndpointAsync(this@MainActivity)
            updateAdbStatus()
        }

        binding.btnRegister.setOnClickListener { registerDevice() }
        binding.btnConnect.setOnClickListener { onConnectClicked() }
        binding.btnCheckAdb.setOnClickListener {
            lifecycleScope.launch {
                AdbChecker.findAdbEndpointAsync(this@MainActivity)
                // The dialog opens only after discovery completes, so it reflects a fresh probe.
                AdbStatusDialog.show(supportFragmentManager)
            }
        }
        binding.btnWirelessPair.setOnClickListener { onWirelessPairClicked() }
        binding.btnLogout.setOnClickListener { confirmLogout() }
    }

    override fun onStart() {
        super.onStart()
        // Skips binding when onCreate redirected to login, since the views and observers would not
        // exist.
        if (::binding.isInitialized) {
            bound = bindService(Intent(this, TunnelService::class.java), connection, BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Collectors are cancelled before unbinding so they cannot touch the service after the
        // connection is released.
        observeJob?.cancel()
        if (bound) {
            unbindService(connection)
            bound = false
        }
        tunnelService = null
    }

    /**
     * Maps the tunnel state to text and drawables, then derives the remote row from the same
     * state. For example, CONNECTED with remoteStartInProgress false and remoteReady false gives
     * status_remote_not_ready with the error drawables. Any state other than CONNECTED always
     * shows the remote side as unavailable.
     */
    internal fun updateConnectionUI(state: ConnectionState) {
        val (text, indicator, badge) = when (state) {
            ConnectionState.CONNECTED ->
                Triple(getString(R.string.status_connected), R.drawable.indicator_connected, R.drawable.bg_status_connected)
            ConnectionState.CONNECTING ->
                Triple(getString(R.string.status_connecting), R.drawable.indicator_connecting, R.drawable.bg_status_connecting)
            ConnectionState.RECONNECTING ->
                Triple(getString(R.string.status_reconnecting), R.drawable.indicator_connecting, R.drawable.bg_status_connecting)
            ConnectionState.ERROR ->
                Triple(getString(R.string.status_error_format, latestStatusMessage), R.drawable.indicator_error, R.drawable.bg_status_error)
            ConnectionState.DISCONNECTED ->
                Triple(getString(R.string.status_disconnected), R.drawable.indicator_disconnected, R.drawable.bg_status_disconnected)
        }
        binding.tvTunnelStatus.text = text
        binding.tunnelStatusIndicator.setBackgroundResource(indicator)
        binding.tunnelStatusBadge.setBackgroundResource(badge)
        // The button reads Disconnect for CONNECTED, CONNECTING and RECONNECTING, matching the
        // check onConnectClicked uses.
        binding.btnConnect.text = getString(if (isTunnelActive(state)) R.string.btn_disconnect else R.string.btn_connect)

        // Reads the service's current value directly; while unbound this is false.
        val remoteReady = tunnelService?.remoteReady?.value == true
        val (remoteText, remoteIndicator, remoteBadge) = when {
            state != ConnectionState.CONNECTED ->
                Triple(R.string.status_remote_unavailable, R.drawable.indicator_disconnected, R.drawable.bg_status_disconnected)
            remoteStartInProgress ->
                Triple(R.string.status_starting_remote, R.drawable.indicator_connecting, R.drawable.bg_status_connecting)
            remoteReady ->
                Triple(R.string.status_remote_ready, R.drawable.indicator_connected, R.drawable.bg_status_connected)
            else ->
                Triple(R.string.status_remote_not_ready, R.drawable.indicator_error, R.drawable.bg_status_error)
        }
        binding.tvRemoteStatus.setText(remoteText)
        binding.remoteStatusIndicator.setBackgroundResource(remoteIndicator)
        binding.remoteStatusBadge.setBackgroundResource(remoteBadge)
    }

    /**
     * Precedence is forwarding first, then a non-blank error message, then the local AdbChecker
     * result. A blank error string is treated as no error.
     */
    internal fun updateAdbStatus() {
        val service = tunnelService
        val error = service?.adbErrorMessage?.value
        binding.tvAdbStatus.text = when {
            service?.adbForwarding?.value == true -> getString(R.string.status_adb_forwarding)
            !error.isNullOrBlank() -> getString(R.string.status_adb_connection_failed_format, error)
            AdbChecker.checkAdbStatus(this).isAdbReady -> getString(R.string.adb_status_ready)
            else -> getString(R.string.status_adb_not_ready)
        }
    }

    internal fun showDisconnectToastIfNeeded(state: ConnectionState) {
        // Only a direct CONNECTED to DISCONNECTED step toasts. CONNECTED, then ERROR, then
        // DISCONNECTED shows nothing, because lastState is updated on every call.
        if (lastState == ConnectionState.CONNECTED && state == ConnectionState.DISCONNECTED) {
            Toast.makeText(this, R.string.toast_disconnected, Toast.LENGTH_SHORT).show()
        }
        lastState = state
    }

    internal fun performLogoutAfterDisconnectIfNeeded(state: ConnectionState) {
        if (logoutAfterDisconnect && state == ConnectionState.DISCONNECTED) {
            // Cleared before logging out so a repeated DISCONNECTED cannot log out twice.
            logoutAfterDisconnect = false
            performLogout()
        }
    }

    internal fun continuePendingWirelessPairingIfReady(state: ConnectionState) {
        if (!pendingWirelessPairing) return
        // CONNECTING, RECONNECTING and DISCONNECTED keep the request pending; only CONNECTED
        // proceeds and only ERROR gives up.
        when (state) {
            ConnectionState.CONNECTED -> {
                pendingWirelessPairing = false
                startWirelessPairing()
            }
            ConnectionState.ERROR -> {
                pendingWirelessPairing = false
                Toast.makeText(this, R.string.toast_wireless_pairing_tunnel_failed, Toast.LENGTH_LONG).show()
            }
            else -> Unit
        }
    }

    internal fun showRemoteStatusToastIfNeeded(message: String) {
        // Compared against the localized strings, so only these two result texts ever produce a
        // toast.
        val remoteResults = listOf(
            getString(R.string.status_remote_ready),
            getString(R.string.status_remote_start_timeout)
        )
        if (message != lastRemoteToast && message in remoteResults) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        // Updated for every message, so the sequence ready, other, ready toasts twice, while
        // ready, ready toasts once.
        lastRemoteToast = message
    }

    /**
     * A null state, such as while unbound, counts as inactive.
     */
    private fun isTunnelActive(state: ConnectionState?) = state == ConnectionState.CONNECTED ||
        state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING

    private fun updateRegistrationStatus() {
        binding.tvRegistrationStatus.setText(
            if (prefs.isDeviceRegistered()) R.string.registration_status_registered
            else R.string.registration_status_unregistered
        )
    }

    private fun registerDevice() {
        // Disabled for the whole request so repeated taps cannot send parallel registrations; it
        // is re-enabled after either result.
        binding.btnRegister.isEnabled = false
        lifecycleScope.launch {
            // The display name falls back to Build.MODEL when the global device name setting is
            // unset.
            val result = apiClient.registerDevice(
                DeviceIdentity.current(this@MainActivity),
                prefs.getInstallId(),
                Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL,
                Build.MODEL,
                Build.VERSION.RELEASE
            )
            when (result) {
                is ApiResult.Success -> with(result.data) {
                    // All six values returned by the server are stored together, and the
                    // registration label is refreshed from prefs.
                    prefs.setDeviceInfo(deviceId, cabinetKey, tunnelToken, relayServer, relayPort, tunnelPort)
                    updateRegistrationStatus()
                }
                is ApiResult.Error -> Toast.makeText(this@MainActivity, result.message, Toast.LENGTH_LONG).show()
            }
            binding.btnRegister.isEnabled = true
        }
    }

    private fun onConnectClicked() {
        val service = tunnelService
        // The service is captured at click time, and the dialog's confirm action stops that
        // instance.
        if (isTunnelActive(service?.connectionState?.value)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.dialog_disconnect_title)
                .setMessage(R.string.dialog_disconnect_message)
                .setPositiveButton(R.string.dialog_confirm) { _, _ -> service?.stopTunnel() }
                .setNegativeButton(R.string.dialog_cancel, null)
                .show()
            return
        }
        startTunnel()
    }

    /**
     * Returns whether the start was requested, which onWirelessPairClicked uses to decide whether
     * pairing should wait.
     */
    private fun startTunnel(): Boolean {
        if (!prefs.isDeviceRegistered()) {
            Toast.makeText(this, R.string.toast_register_first, Toast.LENGTH_SHORT).show()
            return false
        }
        TunnelService.start(this)
        Toast.makeText(this, R.string.toast_connecting, Toast.LENGTH_SHORT).show()
        return true
    }

    private fun confirmLogout() {
        // Evaluated when the dialog is built; if the service has gone by the time of the confirm,
        // logout happens at once.
        val active = isTunnelActive(tunnelService?.connectionState?.value)
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_logout_title)
            .setMessage(if (active) R.string.dialog_logout_connected_message else R.string.dialog_logout_message)
            .setPositiveButton(R.string.dialog_confirm) { _, _ ->
                val service = tunnelService
                if (active && service != null) {
                    // Logout goes on in performLogoutAfterDisconnectIfNeeded once the state is
                    // disconnected.
                    logoutAfterDisconnect = true
                    service.stopTunnel()
                } else {
                    performLogout()
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun performLogout() {
        prefs.clearAuth()
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this screen
        // after logout.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ))
        finish()
    }

    private fun onWirelessPairClicked() {
        if (tunnelService?.connectionState?.value == ConnectionState.CONNECTED) {
            startWirelessPairing()
        } else if (startTunnel()) {
            // Carried on by continuePendingWirelessPairingIfReady once the tunnel is connected.
            pendingWirelessPairing = true
            Toast.makeText(this, R.string.toast_wireless_pairing_connecting_tunnel, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startWirelessPairing() {
        // The current label is kept so it can be restored after the temporary "discovering" text.
        val label = binding.btnWirelessPair.text
        binding.btnWirelessPair.isEnabled = false
        binding.btnWirelessPair.setText(R.string.adb_wireless_pair_discovering)
        lifecycleScope.launch {
            val found = WirelessAdbDiscovery.discover(this@MainActivity)
            binding.btnWirelessPair.isEnabled = true
            binding.btnWirelessPair.text = label
            showPairingDialog(found)
        }
    }

    private fun showPairingDialog(found: WirelessAdbDiscovery.Result) {
        // All three fields are always built, because the confirm handler reads them even when the
        // addresses are hidden. When discovery found both endpoints, the hidden fields carry those
        // addresses through parseEndpoint.
        val code = pairingField(R.string.adb_wireless_pair_code, "", InputType.TYPE_CLASS_NUMBER)
        val pairAddress = pairingField(R.string.adb_wireless_pair_pair_address, found.pairing.address())
        val connectAddress = pairingField(R.string.adb_wireless_pair_connect_address, found.connect.address())
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20 dp to pixels using the screen density.
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
            addView(code)
            // Addresses are typed by hand only when discovery did not find both endpoints.
            if (!found.isComplete()) {
                addView(pairAddress)
                addView(connectAddress)
            }
        }
        AlertDialog.Builder(this)
            .setTitle(if (found.isComplete()) R.string.adb_wireless_pair_title else R.string.adb_wireless_pair_manual_title)
            .setMessage(if (found.isComplete()) R.string.adb_wireless_pair_auto_message else R.string.adb_wireless_pair_manual_fallback)
            .setView(form)
            .setPositiveButton(R.string.dialog_wireless_pair_start) { _, _ ->
                val pairingCode = code.text.toString().trim()
                val pairing = parseEndpoint(pairAddress.text.toString())
                val connect = parseEndpoint(connectAddress.text.toString())
                // The code is validated before the addresses, so only one toast is shown and the
                // code error wins.
                when {
                    !PAIRING_CODE_REGEX.matches(pairingCode) ->
                        Toast.makeText(this, R.string.adb_wireless_pair_invalid_code, Toast.LENGTH_SHORT).show()
                    pairing == null || connect == null ->
                        Toast.makeText(this, R.string.adb_wireless_pair_invalid_address, Toast.LENGTH_SHORT).show()
                    else -> requestWirelessPairing(pairing, connect, pairingCode)
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun pairingField(hint: Int, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        setHint(hint)
        setText(value)
        inputType = type
    }

    /**
     * A missing endpoint becomes an empty string, leaving that field blank for manual entry.
     */
    private fun WirelessAdbDiscovery.Endpoint?.address(): String = this?.let { "${it.host}:${it.port}" }.orEmpty()

    /**
     * Splits at the last colon so bracketed IPv6 works. For example, "[fe80::1]:37000" gives host
     * fe80::1 and port 37000. Text without a colon gives an empty host and returns null. A port of
     * 0 or 70000 fails the range check.
     */
    private fun parseEndpoint(text: String): WirelessAdbDiscovery.Endpoint? {
        val value = text.trim()
        val host = value.substringBeforeLast(':', "").removePrefix("[").removeSuffix("]")
        val port = value.substringAfterLast(':', "").toIntOrNull()
        if (host.isBlank() || host.any { it.isWhitespace() } || port == null || port !in 1..65535) return null
        return WirelessAdbDiscovery.Endpoint(host, port, null)
    }

    private fun requestWirelessPairing(
        pairing: WirelessAdbDiscovery.Endpoint,
        connect: WirelessAdbDiscovery.Endpoint,
        pairingCode: String
    ) {
        // Without a stored device ID the request is dropped without any message.
        val deviceId = prefs.getDeviceId() ?: return
        // The service gets the endpoints before the server call, and does not wait for its result.
        tunnelService?.setWirelessEndpoints(pairing, connect)
        Toast.makeText(this, R.string.toast_wireless_pairing_starting, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val result = apiClient.startWirelessAdb(
                deviceId, pairing.host, pairing.port, connect.host, connect.port, pairingCode
            )
            val message = when (result) {
                is ApiResult.Success -> getString(
                    R.string.adb_wireless_pair_message,
                    result.data.relayHost.orEmpty(),
                    result.data.pairProxyPort,
                    result.data.connectProxyPort
                )
                is ApiResult.Error -> getString(R.string.toast_wireless_pairing_failed_format, result.message)
            }
            // Success and failure both end in the same dialog, which shows either the relay host
            // and proxy ports or the error text.
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.adb_wireless_pair_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_close, null)
                .show()
        }
    }

    companion object {
        /**
         * Accepts exactly six digits and nothing else, after trimming.
         */
        private val PAIRING_CODE_REGEX = Regex("^\\d{6}$")
    }
}
