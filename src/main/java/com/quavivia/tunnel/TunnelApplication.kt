/*
 * Application subclass that runs once per process start. It publishes itself as a static instance,
 * builds the shared PreferencesManager, applies the stored language code and then registers the
 * notification channels. Both preferencesManager and instance are lateinit, so reading either one
 * before onCreate has run throws an exception.
 */
package com.quavivia.tunnel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.quavivia.tunnel.data.PreferencesManager
import com.quavivia.tunnel.util.AppLanguage

open class TunnelApplication : Application() {

    lateinit var preferencesManager: PreferencesManager
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Initialize PreferencesManager
        preferencesManager = PreferencesManager(this)
        AppLanguage.apply(preferencesManager.getLanguageCode())

        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from Android 8.0 (API 26). On older versions nothing is
        // registered and notifications need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)

            // Low-importance channel without badge for the tunnel service.
            val serviceChannel = NotificationChannel(
                CHANNEL_TUNNEL_SERVICE,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.notification_channel_desc)
                setShowBadge(false)
            }
            // Creating a channel that already exists keeps the settings the user changed, so
            // calling this on every start does not reset them.
            notificationManager.createNotificationChannel(serviceChannel)

            // Default-importance channel for status notifications.
            val statusChannel = NotificationChannel(
                CHANNEL_STATUS,
                getString(R.string.notification_status_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = getString(R.string.notification_status_channel_desc)
            }
            notificationManager.createNotificationChannel(statusChannel)
        }
    }

    companion object {
        /**
         * Notifications must post with these IDs to land in these channels. Changing an ID creates
         * a separate new channel rather than renaming the old one.
         */
        const val CHANNEL_TUNNEL_SERVICE = "tunnel_service"
        const val CHANNEL_STATUS = "status"

        lateinit var instance: TunnelApplication
            private set
    }
}
