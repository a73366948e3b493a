/*
 * Reads ADB-related global settings and probes the loopback ADB TCP port to build an AdbStatus
 * snapshot. That snapshot yields an ordered list of AdbAction steps and a localized summary, and
 * getActionGuide turns each action into localized instructions. Probing tries each loopback host
 * in turn with short socket connects. A found endpoint is kept in object-wide state with a
 * timestamp for ten minutes, and a failed probe clears it. checkAdbStatus opens sockets only when
 * probeEndpoint is true; otherwise its port result depends on an earlier findAdbEndpoint call
 * having filled the cache within that window.
 */
package com.quavivia.tunnel.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.quavivia.tunnel.R
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks ADB debugging status and port availability
 */
object AdbChecker {
    
    private const val TAG = "AdbChecker"
    const val ADB_PORT = 5555
    /**
     * Order matters: probeAdbPort tries "::1" first and returns on the first host that accepts, so
     * when both hosts listen the IPv6 endpoint is the one reported and cached.
     */
    private val LOOPBACK_HOSTS = listOf("::1", "127.0.0.1")

    /**
     * ADB status data class with all relevant information
     */
    data class AdbStatus(
        val developerModeEnabled: Boolean,
        val usbDebuggingEnabled: Boolean,
        val wirelessDebuggingEnabled: Boolean,
        val adbTcpPortOpen: Boolean,
        val adbTcpEnabled: Boolean,
        val detectedAdbPort: Int?,
        val detectedAdbHost: String?
    ) {
        /**
         * Check if ADB is fully ready (all conditions met)
         */
        val isAdbReady: Boolean
            get() = developerModeEnabled && usbDebuggingEnabled && adbTcpPortOpen && detectedAdbPort == ADB_PORT
        
        /**
         * Get list of required actions that user needs to complete
         */
        fun getRequiredActions(): List<AdbAction> {
            // The checks are gated on earlier flags, so with developer mode off the result is only
            // [ENABLE_DEVELOPER_MODE] even if USB debugging and the port are also off;
            // ENABLE_WIRELESS_DEBUGGING is never added here.
            val actions = mutableListOf<AdbAction>()
            
            if (!developerModeEnabled) {
                actions.add(AdbAction.ENABLE_DEVELOPER_MODE)
            }
            
            // PREPARE_ADB_PORT is added here without looking at adbTcpPortOpen, e.g. developer on
            // and USB off gives [ENABLE_USB_DEBUGGING, PREPARE_ADB_PORT].
            if (developerModeEnabled && !usbDebuggingEnabled) {
                actions.add(AdbAction.ENABLE_USB_DEBUGGING)
                actions.add(AdbAction.PREPARE_ADB_PORT)
            }
            
            // This branch and the one above differ on usbDebuggingEnabled, so PREPARE_ADB_PORT
            // appears at most once in the list.
            if (developerModeEnabled && usbDebuggingEnabled && !adbTcpPortOpen) {
                actions.add(AdbAction.PREPARE_ADB_PORT)
            }
            
            // For statuses built by checkAdbStatus the list is empty exactly when isAdbReady is
            // true, since only port ADB_PORT is ever cached or probed.
            return actions
        }
        
        /**
         * Get user-friendly status description
         */
        fun getStatusDescription(context: Context): String {
            // Each entry uses appendLine, so the result ends with a line break.
            val sb = StringBuilder()
            
            sb.appendLine(context.getString(R.string.adb_status_description_title))
            
            sb.appendLine("• ${context.getString(R.string.adb_label_developer_mode)}: ${if (developerModeEnabled) context.getString(R.string.adb_status_enabled) else context.getString(R.string.adb_status_disabled)}")
            sb.appendLine("• ${context.getString(R.string.adb_label_usb_debugging_short)}: ${if (usbDebuggingEnabled) context.getString(R.string.adb_status_enabled) else context.getString(R.string.adb_status_disabled)}")
            
            // Show wireless debugging status for Android 11+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Shown only on API 30+, where isWirelessDebuggingEnabled actually reads the
                // setting; below that it would always read as disabled.
                sb.appendLine("• ${context.getString(R.string.adb_label_wireless_debugging)}: ${if (wirelessDebuggingEnabled) context.getString(R.string.adb_status_enabled) else context.getString(R.string.adb_status_disabled)}")
            }
            
            sb.appendLine("• ${context.getString(R.string.adb_label_local_port)}: ${if (adbTcpPortOpen) {
                val detectedHost = detectedAdbHost ?: "127.0.0.1"
                val displayHost = if (detectedHost.contains(":")) "[$detectedHost]" else detectedHost
                context.getString(R.string.adb_status_available_format, "$displayHost:${detectedAdbPort}")
            } else {
                context.getString(R.string.adb_status_not_detected)
            }}")
            
            return sb.toString()
        }
    }
    
    /**
     * Actions user needs to perform
     */
    enum class AdbAction {
        ENABLE_DEVELOPER_MODE,
        ENABLE_USB_DEBUGGING,
        ENABLE_WIRELESS_DEBUGGING,
        PREPARE_ADB_PORT
    }
    
    /**
     * ADB endpoint detected on localhost.
     */
    data class AdbEndpoint(
        val host: String,
        val port: Int
    ) {
        val displayAddress: String
            get() = if (host.contains(":")) "[$host]:$port" else "$host:$port"
    }

    // Port cache: store discovered ADB endpoints with timestamp
    var cachedAdbEndpoint: AdbEndpoint? = null
        /**
         * Only cacheEndpoint and clearPortCache change it, but outside readers see it directly
         * with no age check, so an expired entry can still be read here.
         */
        private set
    /**
     * Wall-clock milliseconds when the endpoint was cached; 0 after clearPortCache.
     */
    private var cacheTimestamp: Long = 0
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private const val CACHE_DURATION_MS = 10 * 60 * 1000L // 10 minutes
    
    /**
     * Performs complete ADB status check with accurate port detection.
     * Only probe the loopback port when the caller explicitly needs a live check.
     */
    fun checkAdbStatus(context: Context, probeEndpoint: Boolean = false): AdbStatus {
        // Each settings read returns false if the lookup throws, so a failed read looks the same
        // as a disabled setting.
        val developerEnabled = isDeveloperModeEnabled(context)
        val usbDebuggingEnabled = isUsbDebuggingEnabled(context)
        val wirelessDebuggingEnabled = isWirelessDebuggingEnabled(context)
        val adbTcpEnabled = isAdbTcpEnabled(context)
        
        // Probing may block for several socket connects; without it the cache is used only while
        // under 600000 ms old, else the port is reported closed.
        val detectedEndpoint = if (probeEndpoint) {
            findAdbEndpoint(context)
        } else {
            getValidCachedEndpoint()
        }
        val detectedPort = detectedEndpoint?.port
        // Port openness comes only from having an endpoint, not from the adb_port setting read
        // into adbTcpEnabled.
        val adbPortOpen = detectedEndpoint != null
        
        Log.i(TAG, "ADB Status: developer=$developerEnabled, usb=$usbDebuggingEnabled, " +
                "wireless=$wirelessDebuggingEnabled, tcp_open=$adbPortOpen, endpoint=$detectedEndpoint")
        
        return AdbStatus(
            developerModeEnabled = developerEnabled,
            usbDebuggingEnabled = usbDebuggingEnabled,
            wirelessDebuggingEnabled = wirelessDebuggingEnabled,
            adbTcpPortOpen = adbPortOpen,
            adbTcpEnabled = adbTcpEnabled,
            detectedAdbPort = detectedPort,
            detectedAdbHost = detectedEndpoint?.host
        )
    }

    private fun getValidCachedEndpoint(): AdbEndpoint? {
        // Expired entries are returned as null but left in place; only findAdbEndpoint replaces or
        // clears them.
        val endpoint = cachedAdbEndpoint ?: return null
        val now = System.currentTimeMillis()
        // Example: cached at time t, a read at t+599999 returns the endpoint and a read at
        // t+600000 returns null.
        return if (now - cacheTimestamp < CACHE_DURATION_MS) endpoint else null
    }
    
    /**
     * Find ADB port with caching (synchronous version).
     */
    fun findAdbPort(context: Context): Int? {
        // Same caching and probing as findAdbEndpoint, keeping only the port number.
        return findAdbEndpoint(context)?.port
    }

    /**
     * Find ADB endpoint on loopback with caching.
     */
    fun findAdbEndpoint(context: Context): AdbEndpoint? {
        // Read once into a local so the checks below and the returned value use the same entry.
        val cached = cachedAdbEndpoint
        val now = System.currentTimeMillis()
        
        // Check cache validity
        if (cached != null && (now - cacheTimestamp) < CACHE_DURATION_MS) {
            // Even a fresh cache entry is re-checked with a live connect; a hit does not refresh
            // cacheTimestamp, so the entry still expires ten minutes after it was stored and is
            // then re-probed.
            if (cached.port == ADB_PORT && isAdbEndpointOpen(cached)) {
                return cached
            }
        }
        
        // A failed probe clears the cache, so checkAdbStatus without probing reports the port
        // closed.
        return probeAdbPort(ADB_PORT)?.also { endpoint ->
            cacheEndpoint(endpoint)
            // cacheEndpoint resets the timestamp, starting a new ten-minute window.
            Log.i(TAG, "Found ADB on traditional port: ${ADB_PORT}")
        } ?: run {
            // Clearing here means a later non-probing checkAdbStatus reports the port closed
            // instead of reusing an older endpoint.
            clearPortCache()
            null
        }
    }
    
    /**
     * Endpoint and timestamp are set together so getValidCachedEndpoint measures age from this
     * moment.
     */
    private fun cacheEndpoint(endpoint: AdbEndpoint) {
        cachedAdbEndpoint = endpoint
        cacheTimestamp = System.currentTimeMillis()
    }
    
    /**
     * Find ADB wireless debugging port asynchronously; currently always yields null.
     */
    suspend fun findWirelessDebugPortAsync(): Int? = withContext(Dispatchers.IO) {
        null
    }

    /**
     * Suspend version of endpoint probing for use from coroutines.
     */
    suspend fun findAdbEndpointAsync(context: Context): AdbEndpoint? = withContext(Dispatchers.IO) {
        // Moves the blocking socket connects onto the IO dispatcher; it reads and writes the same
        // object-wide cache as the synchronous call.
        findAdbEndpoint(context)
    }
    
    /**
     * Worst case is one 300 ms connect timeout per host, about 600 ms for both; a refused
     * connection fails faster and moves on to the next host.
     */
    private fun probeAdbPort(port: Int): AdbEndpoint? {
        for (host in LOOPBACK_HOSTS) {
            val endpoint = AdbEndpoint(host = host, port = port)
            if (isAdbEndpointOpen(endpoint)) {
                return endpoint
            }
        }
        return null
    }

    private fun isAdbEndpointOpen(endpoint: AdbEndpoint): Boolean {
        return try {
            Socket().use { socket ->
                socket.soTimeout = 500
                // Success means only that something accepted a TCP connection on that host and
                // port; no ADB exchange is attempted, and use closes the socket.
                socket.connect(InetSocketAddress(endpoint.host, endpoint.port), 300)
                true
            }
        } catch (_: Exception) {
            // Any exception, including a timeout, a refused connection or an unresolvable host,
            // counts as closed.
            false
        }
    }
    
    /**
     * Get cached ADB port if available
     */
    fun getCachedAdbPort(): Int? {
        // Returns the port of any stored entry regardless of its age.
        return cachedAdbEndpoint?.port
    }
    
    /**
     * Check if Developer Mode is enabled
     */
    fun isDeveloperModeEnabled(context: Context): Boolean {
        return try {
            // Defaults to 0 when the setting is absent, which reads as disabled.
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        } catch (e: Exception) {
            Log.e(TAG, "Error checking developer mode: ${e.message}")
            false
        }
    }
    
    /**
     * Check if USB Debugging is enabled
     */
    fun isUsbDebuggingEnabled(context: Context): Boolean {
        return try {
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (e: Exception) {
            Log.e(TAG, "Error checking USB debugging: ${e.message}")
            false
        }
    }
    
    /**
     * Check if Wireless Debugging is enabled (Android 11+)
     */
    fun isWirelessDebuggingEnabled(context: Context): Boolean {
        // Returns false below API 30 without reading any setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return try {
            // The setting key is passed as a plain string, not an SDK constant.
            Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", 0) == 1
        } catch (e: Exception) {
            Log.e(TAG, "Error checking wireless debugging: ${e.message}")
            false
        }
    }
    
    /**
     * Check if ADB is configured to listen on TCP port (adb_port setting)
     */
    fun isAdbTcpEnabled(context: Context): Boolean {
        return try {
            // The -1 default can never equal ADB_PORT, so an absent setting reads as false; unlike
            // the other readers, errors are not logged.
            Settings.Global.getInt(context.contentResolver, "adb_port", -1) == ADB_PORT
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Check if the ADB TCP port is open and listening on loopback.
     */
    fun isAdbTcpPortOpen(port: Int = ADB_PORT): Boolean {
        // Probes every loopback host but never touches the cache, unlike findAdbEndpoint.
        val endpoint = probeAdbPort(port)
        if (endpoint == null) {
            Log.d(TAG, "ADB port $port not open on loopback")
            return false
        }
        return true
    }
    
    /**
     * Open Developer Settings page
     */
    fun openDeveloperSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
                // NEW_TASK lets startActivity work when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open developer settings: ${e.message}")
            try {
                // Falls back to the device info screen; if that also fails, the error is only
                // logged and nothing is thrown.
                val basicIntent = Intent(Settings.ACTION_DEVICE_INFO_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(basicIntent)
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open device info settings: ${e2.message}")
            }
        }
    }
    
    /**
     * Get step-by-step instructions for specific action
     */
    fun getActionGuide(context: Context, action: AdbAction): ActionGuide {
        // The when covers every AdbAction, so adding an enum constant needs a new branch here.
        return when (action) {
            AdbAction.ENABLE_DEVELOPER_MODE -> {
                ActionGuide(
                    title = context.getString(R.string.adb_action_enable_developer_title),
                    description = context.getString(R.string.adb_action_enable_developer_desc),
                    steps = listOf(
                        context.getString(R.string.adb_action_enable_developer_step_1),
                        context.getString(R.string.adb_action_enable_developer_step_2),
                        context.getString(R.string.adb_action_enable_developer_step_3),
                        context.getString(R.string.adb_action_enable_developer_step_4)
                    ),
                    canAutoOpen = true,
                    settingsAction = Settings.ACTION_DEVICE_INFO_SETTINGS
                )
            }
            
            AdbAction.ENABLE_USB_DEBUGGING -> {
                ActionGuide(
                    title = context.getString(R.string.adb_action_enable_usb_title),
                    description = context.getString(R.string.adb_action_enable_usb_desc),
                    steps = listOf(
                        context.getString(R.string.adb_action_enable_usb_step_1),
                        context.getString(R.string.adb_action_enable_usb_step_2),
                        context.getString(R.string.adb_action_enable_usb_step_3),
                        context.getString(R.string.adb_action_enable_usb_step_4)
                    ),
                    canAutoOpen = true,
                    settingsAction = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
                )
            }
            
            AdbAction.ENABLE_WIRELESS_DEBUGGING -> {
                ActionGuide(
                    title = context.getString(R.string.adb_action_enable_wireless_title),
                    description = context.getString(R.string.adb_action_enable_wireless_desc),
                    steps = listOf(
                        context.getString(R.string.adb_action_enable_wireless_step_1),
                        context.getString(R.string.adb_action_enable_wireless_step_2),
                        context.getString(R.string.adb_action_enable_wireless_step_3),
                        context.getString(R.string.adb_action_enable_wireless_step_4),
                        context.getString(R.string.adb_action_enable_wireless_step_5),
                        context.getString(R.string.adb_action_enable_wireless_step_6)
                    ),
                    canAutoOpen = true,
                    settingsAction = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
                )
            }
            
            // The only guide with no settings screen to open and with alternativeSteps; the second
            // alternative hardcodes 5555, so it must be edited if ADB_PORT changes.
            AdbAction.PREPARE_ADB_PORT -> {
                ActionGuide(
                    title = context.getString(R.string.adb_action_enable_port_title),
                    description = context.getString(R.string.adb_action_enable_port_desc),
                    steps = listOf(
                        context.getString(R.string.adb_action_enable_port_step_1),
                        context.getString(R.string.adb_action_enable_port_step_2),
                        context.getString(R.string.adb_action_enable_port_step_3),
                        context.getString(R.string.adb_action_enable_port_step_4),
                        context.getString(R.string.adb_action_enable_port_step_5),
                        context.getString(R.string.adb_action_enable_port_step_6)
                    ),
                    canAutoOpen = false,
                    settingsAction = null,
                    alternativeSteps = listOf(
                        context.getString(R.string.adb_action_enable_port_alt_1),
                        "su -c 'setprop service.adb.tcp.port 5555; stop adbd; start adbd'"
                    )
                )
            }
        }
    }
    
    /**
     * Data class for action guidance
     */
    data class ActionGuide(
        val title: String,
        val description: String,
        val steps: List<String>,
        val canAutoOpen: Boolean,
        val settingsAction: String?,
        val alternativeSteps: List<String>? = null
    )
    
    /**
     * Force clear cached ADB port
     */
    fun clearPortCache() {
        /**
         * Nulling the endpoint alone would already make lookups miss; the timestamp is reset as
         * well so the two fields stay consistent.
         */
        cachedAdbEndpoint = null
        cacheTimestamp = 0
    }
}
