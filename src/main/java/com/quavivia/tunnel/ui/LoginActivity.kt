/*
 * Signs a user in with a phone number and either a password or a verification code, then stores
 * the returned token, user id and phone in preferences and opens the main screen. onCreate skips
 * the whole screen when preferences already report a login; otherwise it builds a one-entry
 * language switch and wires the views. The loginMode field, changed by the radio group, decides
 * which fields updateLoginMode shows and whether the login button runs loginByCode or
 * loginByPassword, which both end in handleLoginSuccess. Network calls run in lifecycleScope and
 * re-enable their buttons only on error, while a successful code send hands the send button to a
 * 60-second countdown job.
 */
package com.quavivia.tunnel.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.MotionEvent
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quavivia.tunnel.R
import com.quavivia.tunnel.TunnelApplication
import com.quavivia.tunnel.databinding.ActivityLoginBinding
import com.quavivia.tunnel.network.ApiClient
import com.quavivia.tunnel.network.ApiResult
import com.quavivia.tunnel.network.LoginResponse
import com.quavivia.tunnel.util.AppLanguage
import com.quavivia.tunnel.util.PhoneNumberNormalizer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录页面
 *
 * 支持两种方式：验证码登录和密码登录（账号即手机号）
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Resolved lazily on first use in onCreate; it holds the login state, language code and the
     * credentials saved after login.
     */
    private val prefs by lazy { TunnelApplication.instance.preferencesManager }
    private val apiClient by lazy { ApiClient.getInstance() }

    /**
     * Starts as PASSWORD to match the first updateLoginMode call in setupViews; the radio listener
     * overwrites it on every check change.
     */
    private var loginMode = LoginMode.PASSWORD  // 默认密码登录
    /**
     * Null until the first successful send; kept so a new countdown can cancel the old one and
     * onDestroy can stop it.
     */
    private var countdownJob: Job? = null

    private enum class LoginMode { CODE, PASSWORD }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 已登录则跳转主页
        if (prefs.isLoggedIn()) {
            // This check runs before inflation, so on this path binding is never initialised and
            // nothing after the return may touch it.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupLanguageSelector()
        setupViews()
    }

    /**
     * 设置语言选择下拉框
     */
    private fun setupLanguageSelector() {
        // The language is resolved in order: the first locale's tag, normalised; if that yields
        // null, the saved code; otherwise "zh-CN". For example, a tag that normalises to "en"
        // gives currentCode "en", so the offered option is the non-English one.
        val systemLocale = resources.configuration.locales[0]
        val currentCode = AppLanguage.normalize(systemLocale?.toLanguageTag())
            ?: AppLanguage.normalize(prefs.getLanguageCode())
            ?: "zh-CN"

        // 只提供另一种语言作为切换目标
        val currentOption = if (currentCode == "en") {
            LanguageOption("\u4e2d\u6587", "zh-CN")
        } else {
            LanguageOption("English", "en")
        }
        // The list holds exactly one entry, the language to switch to, so position 0 in the item
        // listener maps to it.
        val languages = listOf(currentOption)
        val items = languages.map { it.label }

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.actLanguage.setAdapter(adapter)

        // 显示可切换的目标语言
        binding.actLanguage.setText(currentOption.label, false)

        val switchHandler = {
            switchLanguage(currentOption)
        }

        binding.actLanguage.setOnClickListener { switchHandler() }
        // Returning true consumes every touch event, so tapping triggers the switch on ACTION_UP
        // instead of opening a drop-down; the click and end-icon listeners call the same handler.
        binding.actLanguage.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                switchHandler()
            }
            true
        }
        binding.tilLanguage.setEndIconOnClickListener { switchHandler() }
        // getOrNull ignores any position outside the one-entry list.
        binding.actLanguage.setOnItemClickListener { _, _, position, _ ->
            languages.getOrNull(position)?.let { switchLanguage(it) }
        }
    }

    /**
     * 切换语言
     */
    private fun switchLanguage(selectedOption: LanguageOption) {
        // An option whose code does not normalise stops here, before the label, the saved
        // preference or the applied language change.
        val languageCode = AppLanguage.normalize(selectedOption.code) ?: return
        // The shown label flips to the opposite language, so after switching to "en" the field
        // offers the non-English option.
        val nextOption = if (languageCode == "en") {
            LanguageOption("\u4e2d\u6587", "zh-CN")
        } else {
            LanguageOption("English", "en")
        }
        binding.actLanguage.setText(nextOption.label, false)
        binding.actLanguage.dismissDropDown()

        // 保存语言设置
        prefs.setLanguageCode(languageCode)

        // 应用语言
        AppLanguage.apply(languageCode)
    }

    private data class LanguageOption(
        val label: String,
        val code: String
    )

    private fun setupViews() {
        // 发送验证码
        binding.btnSendCode.setOnClickListener {
            sendCode()
        }

        // 登录按钮
        binding.btnLogin.setOnClickListener {
            login()
        }

        // 注册按钮
        binding.btnGoRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        binding.tvOfficialWebsite.setOnClickListener {
            openUrl(getString(R.string.url_official_website))
        }

        // 登录方式切换
        binding.rgLoginMode.setOnCheckedChangeListener { _, checkedId ->
            loginMode = if (checkedId == binding.rbPasswordLogin.id) {
                LoginMode.PASSWORD
            } else {
                // Any other checked id, including -1 when the radio group is cleared, selects
                // CODE.
                LoginMode.CODE
            }
            updateLoginMode()
        }

        // 初始化界面状态
        updateLoginMode()
    }

    /**
     * 发送验证码
     */
    private fun sendCode() {
        // An invalid number has already produced a toast inside the helper, so this return is
        // silent.
        val phone = getCodeLoginPhoneOrNull() ?: return

        // Disabled before the request so repeated taps cannot send again while it runs; on success
        // it stays disabled until the countdown ends, and on error it is re-enabled at once.
        binding.btnSendCode.isEnabled = false

        lifecycleScope.launch {
            when (val result = apiClient.sendCode(phone)) {
                is ApiResult.Success -> {
                    Toast.makeText(this@LoginActivity, R.string.toast_code_sent, Toast.LENGTH_SHORT).show()
                    startCountdown()
                }
                is ApiResult.Error -> {
                    Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.toast_send_failed_format, result.message),
                        Toast.LENGTH_LONG
                    ).show()
                    binding.btnSendCode.isEnabled = true
                }
            }
        }
    }

    /**
     * 开始倒计时
     */
    private fun startCountdown() {
        // Cancelling first keeps two loops from writing the button text at the same time.
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            // Shows 60, 59 … 1 with one second between each, about 60 seconds in total, then
            // restores the label and enables the button.
            for (i in 60 downTo 1) {
                binding.btnSendCode.text = getString(R.string.btn_send_code_countdown, i)
                delay(1000)
            }
            binding.btnSendCode.text = getString(R.string.btn_send_code)
            binding.btnSendCode.isEnabled = true
        }
    }

    /**
     * 登录
     */
    private fun login() {
        when (loginMode) {
            LoginMode.CODE -> loginByCode()
            LoginMode.PASSWORD -> loginByPassword()
        }
    }

    /**
     * 验证码登录
     */
    private fun loginByCode() {
        // Code login reads the phone from the same account field as password login, but normalised
        // for submission.
        val phone = getCodeLoginPhoneOrNull() ?: return
        val code = binding.etCode.text.toString().trim()

        // Only a minimum length of four characters is checked, so any longer code passes
        // unchanged.
        if (code.length < 4) {
            Toast.makeText(this, R.string.toast_enter_code, Toast.LENGTH_SHORT).show()
            return
        }

        // The button and progress bar are reset only in the error branch, because success leaves
        // this screen.
        binding.btnLogin.isEnabled = false
        binding.progressBar.visibility = android.view.View.VISIBLE

        lifecycleScope.launch {
            when (val result = apiClient.loginByCode(phone, code)) {
                is ApiResult.Success -> {
                    handleLoginSuccess(result.data, phone)
                }
                is ApiResult.Error -> {
                    Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.toast_login_failed_format, result.message),
                        Toast.LENGTH_LONG
                    ).show()
                    binding.btnLogin.isEnabled = true
                    binding.progressBar.visibility = android.view.View.GONE
                }
            }
        }
    }

    /**
     * 密码登录（账号即手机号）
     */
    private fun loginByPassword() {
        val account = binding.etAccount.text.toString().trim()
        // The password is not trimmed, so surrounding spaces are sent as typed; the account is
        // trimmed but not normalised.
        val password = binding.etPassword.text.toString()

        if (account.isEmpty()) {
            Toast.makeText(this, R.string.toast_enter_account, Toast.LENGTH_SHORT).show()
            return
        }

        if (password.isEmpty()) {
            Toast.makeText(this, R.string.toast_enter_password, Toast.LENGTH_SHORT).show()
            return
        }

        binding.btnLogin.isEnabled = false
        binding.progressBar.visibility = android.view.View.VISIBLE

        lifecycleScope.launch {
            when (val result = apiClient.login(account, password)) {
                is ApiResult.Success -> {
                    handleLoginSuccess(result.data, account)
                }
                is ApiResult.Error -> {
                    Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.toast_login_failed_format, result.message),
                        Toast.LENGTH_LONG
                    ).show()
                    binding.btnLogin.isEnabled = true
                    binding.progressBar.visibility = android.view.View.GONE
                }
            }
        }
    }

    /**
     * 处理登录成功
     */
    private fun handleLoginSuccess(data: LoginResponse, fallbackAccount: String) {
        prefs.setAuthToken(data.token)
        prefs.setUserId(data.uid)
        // The saved phone prefers the response's phone, then its username, then the typed account;
        // for example, a null phone with a username present stores the username.
        prefs.setPhone(data.phone ?: data.username ?: fallbackAccount)
        prefs.debugPrintAll()
        Toast.makeText(this, R.string.toast_login_success, Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish()
    }

    /**
     * 更新登录方式视图
     */
    private fun updateLoginMode() {
        val isPassword = loginMode == LoginMode.PASSWORD

        // The account field is configured as phone input in both modes, capped at
        // MAX_PHONE_INPUT_LENGTH characters.
        binding.tilAccount.hint = getString(R.string.hint_phone)
        binding.etAccount.inputType = InputType.TYPE_CLASS_PHONE
        binding.etAccount.filters = arrayOf(InputFilter.LengthFilter(MAX_PHONE_INPUT_LENGTH))

        // 验证码输入框
        binding.layoutCodeLogin.visibility = if (isPassword) android.view.View.GONE else android.view.View.VISIBLE
        // Exactly one of the code row and the password field is visible, chosen by the mode.
        binding.tilPassword.visibility = if (isPassword) android.view.View.VISIBLE else android.view.View.GONE

        // 按钮文字
        binding.btnLogin.text = if (isPassword) getString(R.string.btn_password_login) else getString(R.string.btn_login)
    }

    /**
     * Returns the normalised phone or null; on null it also shows a toast, so callers only need to
     * return.
     */
    private fun getCodeLoginPhoneOrNull(): String? {
        val phone = PhoneNumberNormalizer.normalizeForSubmit(binding.etAccount.text.toString())
        if (phone == null) {
            Toast.makeText(this, R.string.toast_invalid_phone, Toast.LENGTH_SHORT).show()
        }
        return phone
    }

    private fun openUrl(url: String) {
        // Failures such as no app able to handle the URL become a toast instead of a crash.
        val opened = runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.isSuccess
        if (!opened) {
            Toast.makeText(this, R.string.toast_open_website_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any countdown still running as the screen is destroyed.
        countdownJob?.cancel()
    }

    companion object {
        /**
         * The 24-character cap applies to raw input, before normalisation.
         */
        private const val MAX_PHONE_INPUT_LENGTH = 24
    }
}
