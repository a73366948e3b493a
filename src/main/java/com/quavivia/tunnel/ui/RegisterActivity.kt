/*
 * Runs the account sign-up screen. It collects a phone number, SMS code, password and agreement
 * consent, requests a code with the register type, calls register, then logs in with the same
 * credentials and stores the returned token before opening MainActivity. A user who is already
 * logged in goes straight to MainActivity. Text watchers, the checkbox and the isSubmitting flag
 * all feed updateRegisterButtonState. setSubmitting locks the controls while network calls run. A
 * countdown job throttles code resends, and the language selector only offers the language that is
 * not currently active.
 */
package com.quavivia.tunnel.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.quavivia.tunnel.R
import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.data.PreferencesManager
import com.quavivia.tunnel.databinding.ActivityRegisterBinding
import com.quavivia.tunnel.network.ApiClient
import com.quavivia.tunnel.network.ApiResult
import com.quavivia.tunnel.network.LoginResponse
import com.quavivia.tunnel.util.AppLanguage
import com.quavivia.tunnel.util.PhoneNumberNormalizer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRegisterBinding
    /**
     * Resolved on first use from the application singleton, so it is available in onCreate before
     * the layout is inflated.
     */
    private val prefs: PreferencesManager by lazy { TunnelApplication.instance.preferencesManager }
    private val apiClient: ApiClient by lazy { ApiClient.getInstance() }

    /**
     * Holds the resend countdown. setSubmitting checks isActive so that unlocking the form does
     * not re-enable sending mid-countdown.
     */
    private var countdownJob: Job? = null
    /**
     * Set to true from the start of a register request until it fails. While true, the register
     * button stays disabled whatever the form contents.
     */
    private var isSubmitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before inflation, so binding is never set on this path. onDestroy touches only
        // countdownJob, which is still null here.
        if (prefs.isLoggedIn()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupLanguageSelector()
        setupViews()
        setupAgreementLinks()
        updateRegisterButtonState()
    }

    private fun setupLanguageSelector() {
        // Language comes from the active configuration first, then the saved preference, then
        // zh-CN. For example, a locale tag that normalizes to "en" makes the target option the
        // zh-CN one.
        val currentCode = AppLanguage.normalize(resources.configuration.locales[0]?.toLanguageTag())
            ?: AppLanguage.normalize(prefs.getLanguageCode())
            ?: "zh-CN"
        // The selector only offers the language to switch to
        val targetOption = if (currentCode == "en") {
            LanguageOption("\u4e2d\u6587", "zh-CN")
        } else {
            LanguageOption("English", "en")
        }
        // Holds a single entry, so only position 0 maps to an option in the item click handler.
        val options = listOf(targetOption)

        binding.actLanguage.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                options.map { it.label }
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        )
        binding.actLanguage.setText(targetOption.label, false)
        binding.actLanguage.setOnClickListener { switchLanguage(targetOption) }
        // Returns true for every touch event, so the view's own touch handling does not run. The
        // switch happens on ACTION_UP, and the click, end-icon and item listeners route to the
        // same switch.
        binding.actLanguage.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                switchLanguage(targetOption)
            }
            true
        }
        binding.tilLanguage.setEndIconOnClickListener { switchLanguage(targetOption) }
        binding.actLanguage.setOnItemClickListener { _, _, position, _ ->
            options.getOrNull(position)?.let { switchLanguage(it) }
        }
    }

    /**
     * Does nothing if the code fails normalization. Otherwise it relabels the selector with the
     * opposite language, saves the code, and then applies it.
     */
    private fun switchLanguage(option: LanguageOption) {
        val code = AppLanguage.normalize(option.code) ?: return
        val toggledOption = if (code == "en") {
            LanguageOption("\u4e2d\u6587", "zh-CN")
        } else {
            LanguageOption("English", "en")
        }
        binding.actLanguage.setText(toggledOption.label, false)
        binding.actLanguage.dismissDropDown()

        prefs.setLanguageCode(code)
        AppLanguage.apply(code)
    }

    private fun setupViews() {
        // Caps raw input at 24 characters. Format checks happen only on submit, through
        // PhoneNumberNormalizer.
        binding.etRegisterPhone.filters = arrayOf(InputFilter.LengthFilter(MAX_PHONE_INPUT_LENGTH))
        // The three field watchers and the checkbox listener all recompute the register button
        // state after every edit.
        binding.etRegisterPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateRegisterButtonState()
            }
        })
        binding.etRegisterCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateRegisterButtonState()
            }
        })
        binding.etRegisterPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateRegisterButtonState()
            }
        })
        binding.cbAgreement.setOnCheckedChangeListener { _, _ -> updateRegisterButtonState() }

        binding.btnSendRegisterCode.setOnClickListener { sendRegisterCode() }
        binding.btnRegisterAccount.setOnClickListener { registerAccount() }
        // Finishes this activity instead of starting a login screen.
        binding.btnGoLogin.setOnClickListener { finish() }
        binding.tvOfficialWebsite.setOnClickListener {
            openUrl(getString(R.string.url_official_website))
        }
    }

    /**
     * Turns the terms and privacy labels inside the agreement sentence into links.
     * LinkMovementMethod is needed for ClickableSpan to receive taps, and the transparent
     * highlight removes the pressed-state background.
     */
    private fun setupAgreementLinks() {
        val text = getString(R.string.register_agreement_text)
        val terms = getString(R.string.register_terms)
        val privacy = getString(R.string.register_privacy)

        val span = SpannableString(text)
        addLinkSpan(span, text, terms, getString(R.string.url_terms))
        addLinkSpan(span, text, privacy, getString(R.string.url_privacy))

        binding.tvAgreementText.text = span
        binding.tvAgreementText.movementMethod = LinkMovementMethod.getInstance()
        binding.tvAgreementText.highlightColor = android.graphics.Color.TRANSPARENT
    }

    private fun addLinkSpan(span: SpannableString, fullText: String, label: String, url: String) {
        // Links only the first occurrence. If the localized sentence does not contain the label,
        // no link is added.
        val start = fullText.indexOf(label)
        if (start < 0) return
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) = openUrl(url)

                // Keeps the default link drawing but uses the app link color and removes the
                // underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(this@RegisterActivity, R.color.link)
                    ds.isUnderlineText = false
                }
            },
            start,
            start + label.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun sendRegisterCode() {
        // An invalid number has already produced a toast inside getRegisterPhoneOrNull.
        val phone = getRegisterPhoneOrNull() ?: return

        // Disabled before the request so repeated taps cannot send twice. It is re-enabled on
        // error or when the countdown ends.
        binding.btnSendRegisterCode.isEnabled = false

        lifecycleScope.launch {
            when (val result = apiClient.sendCode(phone, CODE_TYPE_REGISTER)) {
                is ApiResult.Success -> {
                    Toast.makeText(this@RegisterActivity, R.string.toast_code_sent, Toast.LENGTH_SHORT).show()
                    startCountdown()
                }
                is ApiResult.Error -> {
                    Toast.makeText(
                        this@RegisterActivity,
                        getString(R.string.toast_send_failed_format, result.message),
                        Toast.LENGTH_LONG
                    ).show()
                    binding.btnSendRegisterCode.isEnabled = true
                }
            }
        }
    }

    private fun startCountdown() {
        // Cancels any previous countdown so two loops do not write the button label at once.
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            // Runs 60 one-second ticks showing 60 down to 1, then restores the label and
            // re-enables the button about a minute later.
            for (i in 60 downTo 1) {
                binding.btnSendRegisterCode.text = getString(R.string.btn_send_code_countdown, i)
                delay(1000)
            }
            binding.btnSendRegisterCode.text = getString(R.string.btn_send_code)
            binding.btnSendRegisterCode.isEnabled = true
        }
    }

    private fun registerAccount() {
        val phone = getRegisterPhoneOrNull() ?: return
        val captcha = binding.etRegisterCode.text.toString().trim()
        val password = binding.etRegisterPassword.text.toString()

        // isRegisterFormComplete only requires a non-blank code, so a shorter code can reach this
        // point. Here a code such as "123" is rejected.
        if (captcha.length < 4) {
            Toast.makeText(this, R.string.toast_enter_code, Toast.LENGTH_SHORT).show()
            return
        }

        if (!isValidPassword(password)) {
            Toast.makeText(this, R.string.toast_password_rule, Toast.LENGTH_SHORT).show()
            return
        }

        // The button already needs the checkbox to be enabled; this check repeats it at submit
        // time.
        if (!binding.cbAgreement.isChecked) {
            Toast.makeText(this, R.string.toast_agree_terms, Toast.LENGTH_SHORT).show()
            return
        }

        // Stays set through the follow-up login on success, because handleLoginSuccess finishes
        // the activity without clearing it.
        setSubmitting(true)
        lifecycleScope.launch {
            when (val result = apiClient.register(phone, password, captcha)) {
                is ApiResult.Success -> loginAfterRegister(phone, password)
                is ApiResult.Error -> {
                    Toast.makeText(
                        this@RegisterActivity,
                        getString(R.string.toast_register_failed_format, result.message),
                        Toast.LENGTH_LONG
                    ).show()
                    setSubmitting(false)
                }
            }
        }
    }

    /**
     * Runs inside the caller's coroutine. If this login fails, the account was still created, and
     * the user is only told that automatic login failed.
     */
    private suspend fun loginAfterRegister(phone: String, password: String) {
        when (val loginResult = apiClient.login(phone, password)) {
            is ApiResult.Success -> handleLoginSuccess(loginResult.data, phone)
            is ApiResult.Error -> {
                Toast.makeText(
                    this@RegisterActivity,
                    getString(R.string.toast_register_auto_login_failed, loginResult.message),
                    Toast.LENGTH_LONG
                ).show()
                setSubmitting(false)
            }
        }
    }

    private fun handleLoginSuccess(data: LoginResponse, fallbackAccount: String) {
        prefs.setAuthToken(data.token)
        prefs.setUserId(data.uid)
        // Stores the server's phone, else its username, else the normalized number that was
        // submitted.
        prefs.setPhone(data.phone ?: data.username ?: fallbackAccount)
        Toast.makeText(this, R.string.toast_register_success, Toast.LENGTH_SHORT).show()

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
        updateRegisterButtonState()
        // Stays disabled while the countdown runs. For example, unlocking the form at 30 seconds
        // left still leaves sending blocked.
        binding.btnSendRegisterCode.isEnabled = !submitting && countdownJob?.isActive != true
        binding.btnGoLogin.isEnabled = !submitting
        binding.progressBar.visibility = if (submitting) View.VISIBLE else View.GONE
    }

    private fun updateRegisterButtonState() {
        binding.btnRegisterAccount.isEnabled = !isSubmitting && isRegisterFormComplete()
    }

    /**
     * Checks only that the fields are non-blank and the box is ticked. Length and content rules
     * are applied in registerAccount.
     */
    private fun isRegisterFormComplete(): Boolean {
        val phone = binding.etRegisterPhone.text?.isNotBlank() == true
        val code = binding.etRegisterCode.text?.isNotBlank() == true
        val password = binding.etRegisterPassword.text?.isNotBlank() == true
        return phone && code && password && binding.cbAgreement.isChecked
    }

    private fun getRegisterPhoneOrNull(): String? {
        // A null result means the normalizer rejected the input; the toast is shown here so
        // callers can simply return.
        val phone = PhoneNumberNormalizer.normalizeForSubmit(binding.etRegisterPhone.text.toString())
        if (phone == null) {
            Toast.makeText(this, R.string.toast_invalid_phone, Toast.LENGTH_SHORT).show()
        }
        return phone
    }

    private fun isValidPassword(password: String): Boolean {
        // Needs 6 to 32 characters with at least one letter and one digit. For example, "abc123"
        // passes, while "123456" fails because it has no letter.
        return password.length in MIN_PASSWORD_LENGTH..MAX_PASSWORD_LENGTH &&
            password.any { it.isLetter() } &&
            password.any { it.isDigit() }
    }

    private fun openUrl(url: String) {
        // Any failure, such as no app handling ACTION_VIEW, becomes a toast instead of a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {
            Toast.makeText(this, R.string.toast_open_website_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown loop so it no longer updates the button.
        countdownJob?.cancel()
    }

    /**
     * Pairs a display label with the code passed to AppLanguage.normalize.
     */
    private data class LanguageOption(
        val label: String,
        val code: String
    )

    companion object {
        private const val MAX_PHONE_INPUT_LENGTH = 24
        private const val MIN_PASSWORD_LENGTH = 6
        private const val MAX_PASSWORD_LENGTH = 32
        /**
         * Request type sent to sendCode for sign-up codes.
         */
        private const val CODE_TYPE_REGISTER = "register"
    }
}
