/*
 * Checks app start-up and stored-settings handling under Robolectric. Start-up should set the
 * singleton, create the two notification channels and apply the saved language. Old plain
 * preferences should move once into encrypted storage. A signed-in user should be sent past the
 * login and register screens. The tests share one application object. The third test signs in
 * through `TestSupport`, so its token stays in the app's preferences.
 */
package com.quavivia.tunnel

import android.app.NotificationManager
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.quavivia.tunnel.data.PreferencesManager
import com.quavivia.tunnel.ui.LoginActivity
import com.quavivia.tunnel.ui.MainActivity
import com.quavivia.tunnel.ui.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelApplicationTest {
    /**
     * Robolectric creates the application before each test, so this is the instance whose
     * `onCreate` has already run.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TunnelApplication

    @Test
    fun startSetsInstanceCreatesChannelsAndAppliesSavedLanguage() {
        assertSame(app, TunnelApplication.instance)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        manager.getNotificationChannel(TunnelApplication.CHANNEL_TUNNEL_SERVICE).run {
            assertEquals(app.getString(R.string.notification_channel_name), name)
            assertEquals(NotificationManager.IMPORTANCE_LOW, importance)
            assertFalse(canShowBadge())
        }
        manager.getNotificationChannel(TunnelApplication.CHANNEL_STATUS).run {
            assertEquals(app.getString(R.string.notification_status_channel_name), name)
            assertEquals(NotificationManager.IMPORTANCE_DEFAULT, importance)
        }

        // The locales are cleared first, so the language found after the second `onCreate` can
        // only have come from the saved preference.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        app.preferencesManager.setLanguageCode("zh-CN")
        app.onCreate()
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun legacyPrefsMoveOnceIntoEncryptedStorage() {
        val legacy = app.getSharedPreferences("tunnel_prefs", Context.MODE_PRIVATE)
        // Encrypted storage is emptied first, so the values read below can only come from the
        // legacy file.
        app.preferencesManager.clearAll()
        legacy.edit().putString("auth_token", "legacy-token").putInt("relay_port", 9200).commit()

        val prefs = PreferencesManager(app)
        assertEquals("legacy-token", prefs.getAuthToken())
        assertEquals(9200, prefs.getRelayPort())
        // The tunnel port is absent from the legacy file, so its default of 9300 is expected.
        assertEquals(9300, prefs.getTunnelPort())
        assertTrue(legacy.all.isEmpty())
        val stored = app.getSharedPreferences("tunnel_prefs_secure", Context.MODE_PRIVATE).all
        // Neither the key name nor the token value may appear as plain text in the secure file.
        assertFalse(stored.any { "auth_token" in it.key || "legacy-token" in it.value.toString() })

        // A value written to the legacy file after migration is not picked up, because migration
        // runs only once.
        legacy.edit().putString("auth_token", "later").commit()
        assertEquals("legacy-token", PreferencesManager(app).getAuthToken())
    }

    @Test
    fun signedInUserGoesStraightToMainScreen() {
        TestSupport.signIn()
        for (screen in listOf(LoginActivity::class.java, RegisterActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).create().get()
            // Each screen must start the main screen and finish itself, so that pressing back does
            // not return to it.
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            assertTrue(activity.isFinishing)
        }
    }
}
