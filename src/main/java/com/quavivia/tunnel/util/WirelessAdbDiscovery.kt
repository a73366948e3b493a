/*
 * Finds the pairing and connect endpoints that wireless ADB advertises over mDNS on the local
 * network. discover holds a Wi-Fi multicast lock while two lookups run at once, one per service
 * type, and releases the lock even when a lookup throws. Each lookup first gathers matching
 * services from NsdManager discovery on the main looper, stopping 250 ms after a match or at the
 * timeout. It then resolves the candidates one at a time under a shared mutex until one yields a
 * usable host and port. Either endpoint is null when nothing resolves.
 */
package com.quavivia.tunnel.util

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object WirelessAdbDiscovery {

    private const val TAG = "WirelessAdbDiscovery"
    private const val PAIRING_SERVICE = "_adb-tls-pairing._tcp."
    private const val CONNECT_SERVICE = "_adb-tls-connect._tcp."
    /**
     * Upper bound on gathering candidates for one service type; a match ends gathering sooner.
     */
    private const val DISCOVERY_TIMEOUT_MS = 5_000L
    /**
     * Applies to each candidate, so three unresolvable candidates can add up to 4.5 s after
     * discovery ends.
     */
    private const val RESOLVE_TIMEOUT_MS = 1_500L

    // Serializes resolve requests across concurrent discoveries.
    private val resolveMutex = Mutex()

    /**
     * host is the resolved numeric address when present, otherwise the host name; port is always
     * within 1..65535.
     */
    data class Endpoint(
        val host: String,
        val port: Int,
        val serviceName: String?,
    )

    data class Result(
        val pairing: Endpoint?,
        val connect: Endpoint?,
    ) {
        fun isComplete(): Boolean = pairing != null && connect != null
    }

    /**
     * Both asyncs start before either await, so total time follows the slower lookup. If one
     * throws, coroutineScope cancels the other and the finally still releases the lock.
     */
    suspend fun discover(context: Context): Result = withContext(Dispatchers.IO) {
        val applicationContext = context.applicationContext
        val nsdManager = applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        // A null lock does not stop discovery; it only skips the release.
        val multicastLock = acquireMulticastLock(applicationContext)
        try {
            coroutineScope {
                val pairingDeferred = async {
                    discoverEndpoint(nsdManager, PAIRING_SERVICE, DISCOVERY_TIMEOUT_MS)
                }
                val connectDeferred = async {
                    discoverEndpoint(nsdManager, CONNECT_SERVICE, DISCOVERY_TIMEOUT_MS)
                }
                Result(
                    pairing = pairingDeferred.await(),
                    connect = connectDeferred.await(),
                )
            }
        } finally {
            multicastLock?.let {
                try {
                    it.release()
                } catch (error: Exception) {
                    Log.w(TAG, "Failed to release multicast lock: ${error.message}")
                }
            }
        }
    }

    /**
     * Returns the first candidate that resolves, in discovery order. The mutex wraps each single
     * resolve, not the whole loop, so pairing and connect resolves alternate rather than overlap.
     */
    internal suspend fun discoverEndpoint(
        nsdManager: NsdManager,
        serviceType: String,
        timeoutMs: Long,
    ): Endpoint? {
        val candidates = discoverCandidates(nsdManager, serviceType, timeoutMs)
        Log.i(TAG, "Discovered ${candidates.size} candidates for $serviceType")
        for (candidate in candidates) {
            val resolved = resolveMutex.withLock {
                resolveCandidate(nsdManager, candidate)
            }
            if (resolved != null) {
                Log.i(TAG, "Resolved $serviceType: ${resolved.host}:${resolved.port} (${resolved.serviceName})")
                return resolved
            }
        }
        return null
    }

    /**
     * Resumes exactly once with the services matched so far, possibly an empty list.
     */
    private suspend fun discoverCandidates(
        nsdManager: NsdManager,
        serviceType: String,
        timeoutMs: Long,
    ): List<NsdServiceInfo> = suspendCancellableCoroutine { continuation ->
        val handler = Handler(Looper.getMainLooper())
        // The timeout, every match's delayed call, a start failure and cancellation can all call
        // finish. The flag makes the stop and the resume happen only once.
        val finished = AtomicBoolean(false)
        val discovered = Collections.synchronizedList(mutableListOf<NsdServiceInfo>())
        // finish refers to the listener before it is assigned below. finish can only run after
        // that assignment.
        lateinit var listener: NsdManager.DiscoveryListener

        fun finish() {
            if (!finished.compareAndSet(false, true)) return
            try {
                nsdManager.stopServiceDiscovery(listener)
            } catch (error: Exception) {
                Log.d(TAG, "stopServiceDiscovery ignored for $serviceType: ${error.message}")
            }
            if (continuation.isActive) continuation.resume(discovered.toList())
        }

        listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                Log.d(TAG, "NSD discovery started: $regType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Accepts types that differ only by a trailing dot, so "_adb-tls-pairing._tcp"
                // matches the constant. Other types are ignored and do not arm the early finish.
                if (
                    serviceInfo.serviceType != serviceType &&
                    serviceInfo.serviceType.trimEnd('.') != serviceType.trimEnd('.')
                ) {
                    return
                }
                discovered += serviceInfo
                // Finish shortly after a match instead of waiting for the full timeout.
                handler.postDelayed({ finish() }, 250)
            }

            // Lost services stay in the candidate list; a stale one simply fails to resolve later.
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "NSD discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "NSD start failed: $serviceType error=$errorCode")
                // Ends with whatever was gathered, which lets the caller return null instead of
                // waiting for the timeout.
                finish()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "NSD stop failed: $serviceType error=$errorCode")
            }
        }

        continuation.invokeOnCancellation {
            // The handler is created per call, so this removes only this lookup's pending start
            // post, early finish and timeout. finish then stops discovery and logs any exception.
            handler.removeCallbacksAndMessages(null)
            finish()
        }

        handler.post {
            try {
                nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
                // The timeout is posted only after discoverServices returns on the main looper, so
                // it counts from the start request.
                handler.postDelayed({ finish() }, timeoutMs)
            } catch (error: Exception) {
                Log.w(TAG, "discoverServices failed for $serviceType: ${error.message}")
                finish()
            }
        }
    }

    /**
     * Yields null on a resolve failure, an unusable host or port, a thrown resolveService, or the
     * 1.5 s timeout. The timeout cancels the inner suspension and triggers its cancellation
     * handler.
     */
    @Suppress("DEPRECATION")
    private suspend fun resolveCandidate(
        nsdManager: NsdManager,
        candidate: NsdServiceInfo,
    ): Endpoint? = withTimeoutOrNull(RESOLVE_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            val finished = AtomicBoolean(false)

            // Failure, resolution, cancellation and a thrown start can each report, but only the
            // first counts.
            fun resumeOnce(value: Endpoint?) {
                if (!finished.compareAndSet(false, true)) return
                if (continuation.isActive) continuation.resume(value)
            }

            val resolveListener = object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.w(
                        TAG,
                        "NSD resolve failed: ${serviceInfo.serviceName} error=$errorCode",
                    )
                    resumeOnce(null)
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    // Prefers the numeric address string and falls back to the host name.
                    val host = serviceInfo.host?.hostAddress ?: serviceInfo.host?.hostName
                    val port = serviceInfo.port
                    // A resolved port of 0 or a blank host gives null, so discoverEndpoint moves
                    // on to the next candidate.
                    if (host.isNullOrBlank() || port !in 1..65535) {
                        resumeOnce(null)
                        return
                    }
                    resumeOnce(
                        Endpoint(
                            host = host,
                            port = port,
                            serviceName = serviceInfo.serviceName,
                        ),
                    )
                }
            }

            continuation.invokeOnCancellation {
                // Sets the flag first, so a callback arriving after the timeout is ignored.
                resumeOnce(null)
                // A resolve cut off by the timeout is stopped, so its listener does not stay
                // registered; before API 34 there is no way to stop it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Handler(Looper.getMainLooper()).post {
                        try {
                            nsdManager.stopServiceResolution(resolveListener)
                        } catch (error: Exception) {
                            Log.w(TAG, "stopServiceResolution failed: ${error.message}")
                        }
                    }
                }
            }

            // The resolve request is issued on the main looper, like discovery. A throw here
            // reports null rather than leaving the wait to the timeout.
            Handler(Looper.getMainLooper()).post {
                try {
                    nsdManager.resolveService(candidate, resolveListener)
                } catch (error: Exception) {
                    Log.w(TAG, "resolveService failed: ${error.message}")
                    resumeOnce(null)
                }
            }
        }
    }

    /**
     * Returns null when WifiManager is unavailable or any step throws, and discovery goes ahead
     * without the lock.
     */
    internal fun acquireMulticastLock(context: Context): WifiManager.MulticastLock? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            wifiManager.createMulticastLock("phones-cloud-adb-mdns").apply {
                // Without reference counting, the single release in discover frees the lock
                // whatever the count. Each call creates a new lock object.
                setReferenceCounted(false)
                acquire()
            }
        } catch (error: Exception) {
            Log.w(TAG, "Failed to acquire multicast lock: ${error.message}")
            null
        }
    }
}
