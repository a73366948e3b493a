/*
 * Reads the device's ANDROID_ID setting and build fingerprint into one value, turning null
 * readings into empty strings.
 */
package com.quavivia.tunnel.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

data class DeviceIdentity(
    val androidId: String,
    val deviceFingerprint: String,
) {
    companion object {
        /**
         * ANDROID_ID is trimmed, and either field may come back empty.
         */
        @SuppressLint("HardwareIds")
        fun current(context: Context): DeviceIdentity = DeviceIdentity(
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()
                .orEmpty(),
            deviceFingerprint = Build.FINGERPRINT.orEmpty(),
        )
    }
}
