/*
 * Drives LoginActivity under Robolectric through its form: each test types into the bound views,
 * clicks, and then checks the latest toast, the saved preferences and the activity that was
 * started. Server round trips finish off the main thread, so the tests poll with awaitUntil for a
 * button to be enabled again or for a start request to appear before asserting. The Before step
 * gives each test a fresh activity and binding. The language tests read AppCompatDelegate's
 * application locales and compare resource strings under a Chinese configuration with an English
 * one.
 */
package com.quavivia.tunnel.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.quavivia.tunnel.R
import com.quavivia.tunnel.TestSupport
import com.quavivia.tunnel.TestSupport.awaitUntil
import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.databinding.ActivityLoginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var activity: LoginActivity
    private lateinit var binding: ActivityLoginBinding
    /**
     * A getter, so each use reads the application's current preferences manager rather than one
     * captured when the test object was made.
     */
    private val prefs get() = TunnelApplication.instance.preferencesManager

    @Before
    fun launch() {
        // Read only for its side effect: whatever TestSupport.api's initialisation sets up is done
        // before the activity is created.
        TestSupport.api
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The inflated layout root is the first child of the content frame; binding it gives typed
        // access to the activity's views.
        binding = ActivityLoginBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    /**
     * Compares with the most recent toast only, so an earlier toast in the same test cannot
     * satisfy a later check; args fill the format placeholders, as in the login-failed message.
     */
    private fun toast(id: Int, vararg args: Any) = assertEquals(activity.getString(id, *args), ShadowToast.getTextOfLatestToast())

    private fun awaitMainScreen() {
        // peekNextStartedActivity does not consume the intent, so the assertion below can still
        // take it with nextStartedActivity.
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Starting the main screen is expected to finish the login screen as well.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun passwordLoginSavesAuthAndOpensMainScreen() {
        val phone = TestSupport.createAccount()
        binding.etAccount.setText(phone)
        binding.etPassword.setText(TestSupport.PASSWORD)
        binding.btnLogin.performClick()

        awaitMainScreen()
        toast(R.string.toast_login_success)
        assertTrue(prefs.isLoggedIn())
        assertTrue(prefs.getUserId()!!.isNotEmpty())
        assertEquals(phone, prefs.getPhone())
    }

    @Test
    fun passwordLoginChecksFieldsAndShowsServerError() {
        // Each click fails one field check in turn, empty account first and then empty password,
        // and the toast names the missing field.
        binding.btnLogin.performClick()
        toast(R.string.toast_enter_account)
        binding.etAccount.setText(TestSupport.createAccount())
        binding.btnLogin.performClick()
        toast(R.string.toast_enter_password)

        binding.etPassword.setText("wrong1")
        binding.btnLogin.performClick()
        // The test treats the button being enabled again as the sign that the failed request has
        // been answered.
        awaitUntil { binding.btnLogin.isEnabled }
        // The failure toast wraps the server's message, here "wrong password", in the format
        // string; nothing is saved and no screen is started.
        toast(R.string.toast_login_failed_format, "wrong password")
        assertFalse(prefs.isLoggedIn())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun codeLoginSendsCodeCountsDownAndSignsIn() {
        val phone = TestSupport.createAccount()
        // Switches the form to code login; "12345" is refused with the invalid-phone toast,
        // checked without waiting for any request.
        binding.rbCodeLogin.isChecked = true
        binding.etAccount.setText("12345")
        binding.btnSendCode.performClick()
        toast(R.string.toast_invalid_phone)

        // Splits the phone with a space and a dash, e.g. 13800138000 becomes "138 0013-8000", to
        // check that separators are accepted when requesting a code.
        binding.etAccount.setText("${phone.substring(0, 3)} ${phone.substring(3, 7)}-${phone.substring(7)}")
        binding.btnSendCode.performClick()
        // Success shows as the countdown label at 60, and the send button stays disabled while it
        // counts.
        awaitUntil { binding.btnSendCode.text == activity.getString(R.string.btn_send_code_countdown, 60) }
        toast(R.string.toast_code_sent)
        assertFalse(binding.btnSendCode.isEnabled)

        // A three-digit code is refused with the enter-code toast; the real code is then read back
        // with lastCode for this phone.
        binding.etCode.setText("123")
        binding.btnLogin.performClick()
        toast(R.string.toast_enter_code)
        binding.etCode.setText(TestSupport.api.lastCode(phone))
        binding.btnLogin.performClick()
        awaitMainScreen()
        assertEquals(phone, prefs.getPhone())
    }

    @Test
    fun languageSwitchSavesAndAppliesTheOtherLanguage() {
        // With the app locale list emptied, the toggle is expected to name Chinese as the language
        // to switch to.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        assertEquals("中文", binding.actLanguage.text.toString())
        // One click saves zh-CN to preferences, applies it as the application locale and relabels
        // the toggle with the language it now offers.
        binding.actLanguage.performClick()
        assertEquals("zh-CN", prefs.getLanguageCode())
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("English", binding.actLanguage.text.toString())
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun chineseStringsShow() {
        // An English configuration context gives the reference strings; each listed string must
        // differ under zh-rCN, so a string falling back to English would fail.
        val english = activity.createConfigurationContext(Configuration().apply { setLocale(Locale.ENGLISH) })
        assertEquals("English", binding.actLanguage.text.toString())
        for (id in listOf(R.string.btn_password_login, R.string.btn_send_code, R.string.toast_login_failed_format)) {
            assertNotEquals(english.getString(id), activity.getString(id))
        }
        // The login button starts in password mode and shows that mode's translated label.
        assertEquals(activity.getString(R.string.btn_password_login), binding.btnLogin.text.toString())
    }

    @Test
    fun websiteLinkOpensOrShowsToastWithoutApp() {
        val app = RuntimeEnvironment.getApplication()
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches an intent, so the first click must end in the failure toast.
        shadowOf(app).checkActivities(true)
        binding.tvOfficialWebsite.performClick()
        toast(R.string.toast_open_website_failed)

        // Registering an activity with a VIEW/DEFAULT/https filter lets the same intent resolve;
        // the second click must then start it with the site URL as its data.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        binding.tvOfficialWebsite.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.url_official_website), opened.dataString)
    }
}
