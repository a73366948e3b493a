/*
 * Drives RegisterActivity through sending a code, filling the form and submitting. It checks the
 * toasts, whether the register button is enabled, the saved login and the started activity. Server
 * calls finish off the main thread, so the tests wait for the countdown label or for a button to
 * be enabled again before reading results. fill() sets all four inputs at once, so each case
 * differs only in the value under test.
 */
package com.quavivia.tunnel.ui

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import com.quavivia.tunnel.R
import com.quavivia.tunnel.TestSupport
import com.quavivia.tunnel.TestSupport.awaitUntil
import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.databinding.ActivityRegisterBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private lateinit var activity: RegisterActivity
    private lateinit var binding: ActivityRegisterBinding
    private val prefs get() = TunnelApplication.instance.preferencesManager

    @Before
    fun launch() {
        // Touched only so that TestSupport.api is set up before the activity starts.
        TestSupport.api
        activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        binding = ActivityRegisterBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    /**
     * Latest toast only, formatted with args as for the failure formats.
     */
    private fun toast(id: Int, vararg args: Any) = assertEquals(activity.getString(id, *args), ShadowToast.getTextOfLatestToast())

    private fun fill(phone: String, code: String, password: String, agreed: Boolean) {
        binding.etRegisterPhone.setText(phone)
        binding.etRegisterCode.setText(code)
        binding.etRegisterPassword.setText(password)
        binding.cbAgreement.isChecked = agreed
    }

    @Test
    fun registrationLogsInAndOpensMainScreen() {
        // newPhone gives a number without an account, unlike createAccount, so a register code can
        // be sent to it.
        val phone = TestSupport.newPhone()
        binding.etRegisterPhone.setText(phone)
        binding.btnSendRegisterCode.performClick()
        awaitUntil { binding.btnSendRegisterCode.text == activity.getString(R.string.btn_send_code_countdown, 60) }
        toast(R.string.toast_code_sent)
        // Disabled with only the phone filled; after fill with the agreement ticked it becomes
        // enabled.
        assertFalse(binding.btnRegisterAccount.isEnabled)

        // lastCode returns the code the server sent for this phone; the !! fails the test if none
        // was sent.
        fill(phone, TestSupport.api.lastCode(phone)!!, TestSupport.PASSWORD, agreed = true)
        assertTrue(binding.btnRegisterAccount.isEnabled)
        binding.btnRegisterAccount.performClick()
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        toast(R.string.toast_register_success)
        assertTrue(prefs.isLoggedIn())
        assertEquals(phone, prefs.getPhone())
    }

    @Test
    fun formRulesAndServerErrorsShowTheirMessages() {
        val phone = TestSupport.newPhone()
        // A three-digit code is refused with the enter-code toast even though the other fields are
        // valid.
        fill(phone, "123", TestSupport.PASSWORD, agreed = true)
        binding.btnRegisterAccount.performClick()
        toast(R.string.toast_enter_code)
        // Letters only, digits only and a two-character password each get the password-rule toast,
        // while TestSupport.PASSWORD passes.
        for (password in listOf("abcdef", "123456", "a1")) {
            fill(phone, "1234", password, agreed = true)
            binding.btnRegisterAccount.performClick()
            toast(R.string.toast_password_rule)
        }
        fill(phone, "1234", TestSupport.PASSWORD, agreed = false)
        // The button is disabled without agreement, yet performClick still runs its click
        // listener, so the activity's own check shows the agree-terms toast.
        assertFalse(binding.btnRegisterAccount.isEnabled)
        binding.btnRegisterAccount.performClick()
        toast(R.string.toast_agree_terms)

        binding.cbAgreement.isChecked = true
        // The form now passes every local check, but no code was sent for this new phone, so the
        // server refuses it and the toast carries the server's message.
        binding.btnRegisterAccount.performClick()
        awaitUntil { binding.btnRegisterAccount.isEnabled }
        toast(R.string.toast_register_failed_format, "no code was sent to this phone")

        // An existing account cannot be sent a register code; the send button being enabled again
        // marks the refused request as handled.
        binding.etRegisterPhone.setText(TestSupport.createAccount())
        binding.btnSendRegisterCode.performClick()
        awaitUntil { binding.btnSendRegisterCode.isEnabled }
        toast(R.string.toast_send_failed_format, "account already exists")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(prefs.isLoggedIn())
    }

    @Test
    fun termsAndPrivacyLinksOpen() {
        val text = binding.tvAgreementText.text as Spanned
        // Sorted by start offset, so the first link is terms and the second privacy; there must be
        // exactly two clickable spans.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(2, links.size)
        for ((link, url) in links.zip(listOf(R.string.url_terms, R.string.url_privacy))) {
            // Calling onClick directly fires the span's handler without any touch, and each must
            // start a VIEW intent for its URL.
            link.onClick(binding.tvAgreementText)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(activity.getString(url), opened.dataString)
        }
    }
}
