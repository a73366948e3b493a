/*
 * Stores the app's login, device and tunnel settings in an EncryptedSharedPreferences file, which
 * encrypts both keys and values with an AES-256 master key. Construction builds the encrypted
 * store first and then, once per install, moves values from an older unencrypted file into it.
 * Most setters write with apply(), which updates the in-memory copy at once and saves to disk in
 * the background. The language setter uses commit() instead. Auth values (token, user ID, phone)
 * and device values (IDs, keys, relay address and ports, desired-running flag) are cleared as
 * separate groups.
 */
package com.quavivia.tunnel.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * 管理应用程序的SharedPreferences
 * Manages SharedPreferences for the application
 */
class PreferencesManager(context: Context) {

    /**
     * Keeps the application context so the manager does not hold on to an Activity that was passed
     * in.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = createEncryptedPrefs(appContext)

    /**
     * Property initializers and init blocks run in declaration order. This block must stay below
     * prefs, or migration would read an uninitialized field.
     */
    init {
        migrateLegacyPrefs()
    }

    /**
     * 设置/获取认证Token
     * Set/get auth token
     */
    fun setAuthToken(token: String) {
        Log.d(TAG, "Saving auth token")
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()
        // 验证保存是否成功
        val saved = prefs.getString(KEY_AUTH_TOKEN, null)
        // apply() updates the in-memory map synchronously, so this read sees the new value at
        // once. It does not confirm that the value reached disk.
        Log.d(TAG, "Auth token saved, verification: ${saved != null}")
    }

    fun getAuthToken(): String? {
        val token = prefs.getString(KEY_AUTH_TOKEN, null)
        Log.d(TAG, "Getting auth token: ${token != null}")
        return token
    }

    /**
     * 设置/获取用户ID
     * Set/get user ID
     */
    fun setUserId(uid: String) {
        Log.d(TAG, "Saving user id")
        prefs.edit().putString(KEY_USER_ID, uid).apply()
    }

    fun getUserId(): String? {
        return prefs.getString(KEY_USER_ID, null)
    }

    /**
     * 设置/获取用户手机号
     * Set/get user phone number
     */
    fun setPhone(phone: String) {
        Log.d(TAG, "Saving phone")
        prefs.edit().putString(KEY_PHONE, phone).apply()
    }

    fun getPhone(): String? {
        return prefs.getString(KEY_PHONE, null)
    }

    /**
     * The first call creates a random UUID and stores it, and a blank stored value is replaced the
     * same way. Later calls return that same ID; clearAll removes it, but clearAuth and
     * clearDevice do not.
     */
    fun getInstallId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        if (!existing.isNullOrBlank()) return existing

        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, generated).apply()
        return generated
    }

    fun setLanguageCode(languageCode: String) {
        // commit() writes synchronously before returning, so the code is stored before the next
        // process start. TunnelApplication.onCreate reads it at that start to apply the language.
        prefs.edit().putString(KEY_LANGUAGE_CODE, languageCode).commit()
    }

    fun getLanguageCode(): String? = prefs.getString(KEY_LANGUAGE_CODE, null)

    /**
     * 设置设备信息
     * Set device information
     */
    fun setDeviceInfo(
        deviceId: String,
        cabinetKey: String,
        tunnelToken: String,
        relayServer: String,
        relayPort: Int,
        tunnelPort: Int
    ) {
        Log.d(TAG, "Saving device info")
        // All six values go through one editor and a single apply(), so readers see them change
        // together.
        prefs.edit().apply {
            putString(KEY_DEVICE_ID, deviceId)
            putString(KEY_CABINET_KEY, cabinetKey)
            putString(KEY_TUNNEL_TOKEN, tunnelToken)
            putString(KEY_RELAY_SERVER, relayServer)
            putInt(KEY_RELAY_PORT, relayPort)
            putInt(KEY_TUNNEL_PORT, tunnelPort)
            apply()
        }
    }

    fun getDeviceId(): String? {
        return prefs.getString(KEY_DEVICE_ID, null)
    }

    fun getCabinetKey(): String? {
        return prefs.getString(KEY_CABINET_KEY, null)
    }

    fun getTunnelToken(): String? {
        return prefs.getString(KEY_TUNNEL_TOKEN, null)
    }

    fun getRelayServer(): String? {
        return prefs.getString(KEY_RELAY_SERVER, null)
    }

    fun getRelayPort(): Int {
        // 9100 is returned when no relay port has been saved, and the legacy migration uses the
        // same fallback.
        return prefs.getInt(KEY_RELAY_PORT, 9100)
    }

    fun getTunnelPort(): Int {
        return prefs.getInt(KEY_TUNNEL_PORT, 9300)
    }

    fun setTunnelDesiredRunning(desired: Boolean) {
        prefs.edit().putBoolean(KEY_TUNNEL_DESIRED_RUNNING, desired).apply()
    }

    fun isTunnelDesiredRunning(): Boolean {
        // Defaults to false, so after a fresh install or after clearDevice the tunnel is not
        // marked as wanted.
        return prefs.getBoolean(KEY_TUNNEL_DESIRED_RUNNING, false)
    }

    /**
     * 清除认证相关数据
     * Clear authentication related data
     */
    fun clearAuth() {
        Log.d(TAG, "Clearing auth data")
        prefs.edit().apply {
            remove(KEY_AUTH_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_PHONE)
            apply()
        }
    }

    /**
     * 清除设备相关数据
     * Clear device related data
     */
    fun clearDevice() {
        Log.d(TAG, "Clearing device data")
        prefs.edit().apply {
            remove(KEY_DEVICE_ID)
            remove(KEY_CABINET_KEY)
            remove(KEY_TUNNEL_TOKEN)
            remove(KEY_RELAY_SERVER)
            remove(KEY_RELAY_PORT)
            remove(KEY_TUNNEL_PORT)
            remove(KEY_TUNNEL_DESIRED_RUNNING)
            apply()
        }
    }

    /**
     * 清除所有数据
     * Clear all data
     */
    fun clearAll() {
        Log.d(TAG, "Clearing all data")
        // Also removes the install ID and the migration flag. The next getInstallId then creates a
        // new ID, and the next construction runs the legacy migration again.
        prefs.edit().clear().apply()
    }

    /**
     * 检查用户是否已登录
     * Check if user is logged in
     */
    fun isLoggedIn(): Boolean {
        val token = getAuthToken()
        // An empty token counts as logged out, the same as a missing one.
        val isLoggedIn = !token.isNullOrEmpty()
        Log.d(TAG, "isLoggedIn: $isLoggedIn")
        return isLoggedIn
    }

    /**
     * 检查设备是否已注册
     * Check if device is registered
     */
    fun isDeviceRegistered(): Boolean {
        val deviceId = getDeviceId()
        val isRegistered = !deviceId.isNullOrEmpty()
        Log.d(TAG, "isDeviceRegistered: $isRegistered")
        return isRegistered
    }

    /**
     * 获取API服务器地址
     * Get API server address
     */
    fun getApiServer(): String {
        // A JVM system property with this name replaces the built-in default address.
        return System.getProperty("quavivia.api.server") ?: DEFAULT_API_SERVER
    }

    /**
     * 调试方法：打印所有保存的数据
     * Debug method: print all saved data
     */
    fun debugPrintAll() {
        Log.d(TAG, "===== Debug: All stored preferences =====")
        Log.d(TAG, "AUTH_TOKEN_SET: ${getAuthToken() != null}")
        // getInstallId creates and stores an ID when none exists, so this debug call can write to
        // storage.
        Log.d(TAG, "INSTALL_ID_SET: ${getInstallId().isNotBlank()}")
        Log.d(TAG, "USER_ID_SET: ${getUserId() != null}")
        Log.d(TAG, "PHONE_SET: ${getPhone() != null}")
        Log.d(TAG, "DEVICE_ID_SET: ${getDeviceId() != null}")
        Log.d(TAG, "RELAY_SERVER_SET: ${getRelayServer() != null}")
        Log.d(TAG, "API_SERVER: $DEFAULT_API_SERVER")
        Log.d(TAG, "=========================================")
    }

    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        // The builder uses the master key held in the Android Keystore and returns the existing
        // key on later runs, so data stored earlier stays readable.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // AES256-SIV is deterministic, so each preference name always maps to the same encrypted
        // entry. Values are encrypted with AES256-GCM.
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun migrateLegacyPrefs() {
        // The flag is stored in the encrypted file itself, so the copy runs only once until
        // clearAll removes the flag.
        if (prefs.getBoolean(KEY_MIGRATED_FROM_LEGACY, false)) return

        val legacy = appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // Only strings present in the legacy file are copied, so a missing key never overwrites
        // anything with null.
        legacy.getString(KEY_AUTH_TOKEN, null)?.let { editor.putString(KEY_AUTH_TOKEN, it) }
        legacy.getString(KEY_USER_ID, null)?.let { editor.putString(KEY_USER_ID, it) }
        legacy.getString(KEY_PHONE, null)?.let { editor.putString(KEY_PHONE, it) }
        legacy.getString(KEY_DEVICE_ID, null)?.let { editor.putString(KEY_DEVICE_ID, it) }
        legacy.getString(KEY_CABINET_KEY, null)?.let { editor.putString(KEY_CABINET_KEY, it) }
        legacy.getString(KEY_TUNNEL_TOKEN, null)?.let { editor.putString(KEY_TUNNEL_TOKEN, it) }
        legacy.getString(KEY_RELAY_SERVER, null)?.let { editor.putString(KEY_RELAY_SERVER, it) }
        legacy.getString(KEY_INSTALL_ID, null)?.let { editor.putString(KEY_INSTALL_ID, it) }
        // getInt cannot tell a missing key from a stored default, so contains() is checked first
        // and absent ports are not written.
        if (legacy.contains(KEY_RELAY_PORT)) editor.putInt(KEY_RELAY_PORT, legacy.getInt(KEY_RELAY_PORT, 9100))
        if (legacy.contains(KEY_TUNNEL_PORT)) editor.putInt(KEY_TUNNEL_PORT, legacy.getInt(KEY_TUNNEL_PORT, 9300))

        // The flag and the copied values go out in the same apply(), so they are saved together.
        editor.putBoolean(KEY_MIGRATED_FROM_LEGACY, true).apply()

        // After the copy the legacy file is cleared, so its values remain only in encrypted form.
        // If the file was already empty, nothing is cleared or logged.
        if (legacy.all.isNotEmpty()) {
            legacy.edit().clear().apply()
            Log.i(TAG, "Migrated preferences to encrypted storage")
        }
    }

    companion object {
        private const val TAG = "PreferencesManager"
        private const val PREFS_NAME = "tunnel_prefs_secure"
        private const val LEGACY_PREFS_NAME = "tunnel_prefs"
        private const val KEY_MIGRATED_FROM_LEGACY = "migrated_from_legacy"

        // Keys
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PHONE = "phone"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_CABINET_KEY = "cabinet_key"
        private const val KEY_TUNNEL_TOKEN = "tunnel_token"
        private const val KEY_RELAY_SERVER = "relay_server"
        private const val KEY_RELAY_PORT = "relay_port"
        private const val KEY_TUNNEL_PORT = "tunnel_port"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_LANGUAGE_CODE = "language_code"
        private const val KEY_TUNNEL_DESIRED_RUNNING = "tunnel_desired_running"

        private const val DEFAULT_API_SERVER = "https://relay-api.example:8443"
    }
}
