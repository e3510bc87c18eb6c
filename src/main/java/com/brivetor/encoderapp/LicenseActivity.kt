/*
 * Gates entry to the app behind a licence check: at start it decides from stored preferences
 * whether to go straight on, verify the saved key online, retry a previously used key, or show the
 * start panel. Four panels (start, register, licence, pending) share one screen, and showPanel
 * makes exactly one of them visible. Every server call runs through callApi on the IO dispatcher
 * inside a Main-bound scope, so results are applied to views and preferences back on the main
 * thread. A successful check stores the key, expiry and check time in license_prefs, copies any
 * playlist_url into encoder_prefs, and then goToMain picks the next screen and finishes this one.
 */
package com.brivetor.encoderapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LicenseActivity : BaseActivity() {

    /**
     * Preference keys shared by the readers and writers below; license_prefs holds the licence
     * state, while encoder_prefs keys are written inline as literal strings.
     */
    companion object {
        const val PREFS_LICENSE  = "license_prefs"
        const val KEY_LICENSE    = "license_key"
        const val KEY_CUSTOMER   = "customer_name"
        const val KEY_EXPIRE     = "expire_date"
        const val KEY_LAST_CHECK = "last_check"
        const val KEY_TRIAL_START= "trial_start_ms"
        const val KEY_MODE       = "mode"
        const val KEY_LAST_LICENSE = "last_license_key"
        /** Licence server; the system property encoderapp.license_server points it elsewhere. */
        val SERVER_URL: String
            get() = System.getProperty("encoderapp.license_server") ?: "https://license-server.example"
        /**
         * Sent as the secret form field with every request that callApi builds.
         */
        const val API_SECRET     = "YOUR_API_SECRET"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val TRIAL_DAYS_MS  = 24 * 60 * 60 * 1000L   // 1 วัน
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the scope is cancelled in
     * onDestroy, so a coroutine resuming after withContext is dropped and does not touch views
     * afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Read from Settings.Secure.ANDROID_ID in onCreate and sent as device_id in every request, so
     * it must be set before any call that uses it.
     */
    lateinit var deviceId: String

    // Views
    private lateinit var layoutStart:    LinearLayout
    private lateinit var layoutRegister: LinearLayout
    private lateinit var layoutLicense:  LinearLayout
    private lateinit var layoutPending:  LinearLayout
    private lateinit var etFullName:  EditText
    private lateinit var etPhone:     EditText
    private lateinit var etEmail:     EditText
    private lateinit var etNote:      EditText
    private lateinit var etLicenseKey: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTrialDays: TextView

    /**
     * Wraps the base context before the activity is created, so resources and strings below are
     * read through the context LocaleHelper returns.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(LocaleHelper.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isTV = DeviceHelper.isTV(this)
        // Both layouts must contain every view id that bindViews and setupButtons look up, or
        // those lookups fail.
        if (isTV) {
            setContentView(R.layout.activity_license_tv)
        } else {
            setContentView(R.layout.activity_license)
        }
        supportActionBar?.hide()

        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        bindViews()
        setupButtons()
        // Binding must come first: checkStatusLocal may touch tvTrialDays and the panels right
        // away.
        checkStatusLocal()
    }

    private fun bindViews() {
        layoutStart    = findViewById(R.id.layoutStart)
        layoutRegister = findViewById(R.id.layoutRegister)
        layoutLicense  = findViewById(R.id.layoutLicense)
        layoutPending  = findViewById(R.id.layoutPending)
        etFullName     = findViewById(R.id.etFullName)
        etPhone        = findViewById(R.id.etPhone)
        etEmail        = findViewById(R.id.etEmail)
        etNote         = findViewById(R.id.etNote)
        etLicenseKey   = findViewById(R.id.etLicenseKey)
        progressBar    = findViewById(R.id.progressBarLicense)
        tvTrialDays    = findViewById(R.id.tvTrialDays)
    }

    private fun setupButtons() {
        val btnReg = findViewById<Button>(R.id.btnRegister)
        val btnHaveKey = findViewById<Button>(R.id.btnHaveKey)

        // D-Pad focus support for startup buttons
        btnReg.setOnClickListener { showPanel("register") }
        btnHaveKey.setOnClickListener { showPanel("license") }
        // On D-pad devices the focused button grows to 106% over 120 ms and shrinks back when
        // focus leaves.
        listOf(btnReg, btnHaveKey).forEach { btn ->
            btn.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.06f else 1.0f)
                    .scaleY(if (hasFocus) 1.06f else 1.0f).setDuration(120).start()
            }
        }
        // Gives D-pad users an initial focus target on the start panel.
        btnReg.requestFocus()

        findViewById<Button>(R.id.btnSubmitRegister).setOnClickListener { submitRegister() }
        findViewById<TextView>(R.id.tvHaveKeyLink).setOnClickListener { showPanel("license") }

        findViewById<Button>(R.id.btnActivate).setOnClickListener { activateLicense() }
        findViewById<TextView>(R.id.tvBackToStart).setOnClickListener { showPanel("start") }
        findViewById<Button>(R.id.btnHaveKeyFromPending).setOnClickListener { showPanel("license") }
        findViewById<Button>(R.id.btnRefreshPending).setOnClickListener { checkOnline() }
    }

    // ── ตรวจสถานะ ─────────────────────────────────────────────────────────────
    private fun checkStatusLocal() {
        val prefs       = getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE)
        val savedKey    = prefs.getString(KEY_LICENSE, "") ?: ""
        val lastCheck   = prefs.getLong(KEY_LAST_CHECK, 0L)
        val now         = System.currentTimeMillis()

        // cache online 24 ชั่วโมง
        if (savedKey.isNotEmpty() && now - lastCheck < 24 * 60 * 60 * 1000L) {
            goToMain(); return
        }
        if (savedKey.isNotEmpty()) { checkOnline(); return }

        // With no current key, a key stored under KEY_LAST_LICENSE is retried before the user is
        // asked for anything.
        val lastKey = prefs.getString(KEY_LAST_LICENSE, "") ?: ""
        if (lastKey.isNotEmpty()) { tryAutoRelogin(lastKey); return }

        tvTrialDays.visibility = View.GONE
        showPanel("start")
    }

    /**
     * Verifies a remembered key; on success it is stored as the current key with a fresh check
     * time, on any failure the licence panel opens with the key prefilled so the user only has to
     * tap activate.
     */
    private fun tryAutoRelogin(key: String) {
        showLoading(true)
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                try {
                    callApi("${SERVER_URL}/api_verify.php", mapOf("device_id" to deviceId, "license_key" to key))
                } catch (e: Exception) { null }
            }
            showLoading(false)
            if (res != null && res.optBoolean("success")) {
                getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE).edit()
                    .putString(KEY_LICENSE, key)
                    .putString(KEY_CUSTOMER, res.optString("customer_name"))
                    .putString(KEY_EXPIRE, res.optString("expire_date"))
                    .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                    .apply()
                val pUrl = res.optString("playlist_url", "")
                // Both playlist entries get the same URL; goToMain reads saved_playlist_url to
                // open the channel list directly.
                if (pUrl.isNotEmpty()) getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("saved_playlist_url", pUrl)
                    .putString("last_server_playlist_url", pUrl)
                    .apply()
                goToMain()
            } else {
                tvTrialDays.visibility = View.GONE
                etLicenseKey.setText(key)
                showPanel("license")
            }
        }
    }

    /**
     * Fire-and-forget report of this device to the trial endpoint; the response and any error are
     * ignored.
     */
    private fun notifyServerTrial() {
        scope.launch(Dispatchers.IO) {
            try { callApi("${SERVER_URL}/api_trial.php", mapOf("device_id" to deviceId)) } catch (_: Exception) {}
        }
    }

    /**
     * Re-verifies the saved key; if none exists it falls back to checkStatusLocal, which then
     * takes the relogin or start path.
     */
    private fun checkOnline() {
        val prefs   = getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE)
        val key     = prefs.getString(KEY_LICENSE, "") ?: ""
        if (key.isEmpty()) { checkStatusLocal(); return }
        showLoading(true)

        scope.launch {
            val res = withContext(Dispatchers.IO) {
                try { callApi("${SERVER_URL}/api_verify.php", mapOf("device_id" to deviceId, "license_key" to key)) }
                catch (_: Exception) { null }
            }
            showLoading(false)

            // An unreachable server, or a reply that is not JSON, lets the user in without
            // updating last_check, so the next launch verifies again.
            if (res == null) { goToMain(); return@launch }  // Grace

            // Only last_check, a non-empty expiry and a non-empty playlist are refreshed here; the
            // key and customer name are left as stored.
            if (res.optBoolean("success")) {
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
                val exp = res.optString("expire_date", "")
                if (exp.isNotEmpty()) prefs.edit().putString(KEY_EXPIRE, exp).apply()
                val pUrl = res.optString("playlist_url", "")
                if (pUrl.isNotEmpty()) getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("saved_playlist_url", pUrl)
                    .putString("last_server_playlist_url", pUrl)
                    .apply()
                goToMain()
            } else {
                val msg = res.optString("message", "")
                // Matches two Thai phrases and the English "expired" or "suspended" in the server
                // message; only these revoke access.
                val isBlocked = msg.contains("หมดอายุ") || msg.contains("ระงับ") ||
                    msg.contains("expired") || msg.contains("suspended")
                if (isBlocked) {
                    // Removing the key sends the next launch through the relogin or start path
                    // instead of the cache.
                    prefs.edit().remove(KEY_LICENSE).remove(KEY_LAST_CHECK).apply()
                    tvTrialDays.text = "❌ $msg"
                    showPanel("start")
                } else {
                    goToMain()
                }
            }
        }
    }

    // ── สมัครใบอนุญาต ─────────────────────────────────────────────────────────
    private fun submitRegister() {
        val name  = etFullName.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val note  = etNote.text.toString().trim()
        // Name and phone are required; email and note may be empty and are sent as empty strings.
        if (name.isEmpty())  { etFullName.error = getString(R.string.err_name_required); return }
        if (phone.isEmpty()) { etPhone.error    = getString(R.string.err_phone_required); return }
        showLoading(true)
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                try {
                    callApi("${SERVER_URL}/api_register.php", mapOf(
                        "device_id" to deviceId, "full_name" to name,
                        "phone" to phone, "email" to email, "note" to note))
                } catch (_: Exception) { null }
            }
            showLoading(false)
            if (res == null) { Toast.makeText(this@LicenseActivity, getString(R.string.err_server_connect), Toast.LENGTH_LONG).show(); return@launch }
            val mode = res.optString("mode", "")
            // A pending registration is treated like success, because the server can report mode
            // registration_pending without success set.
            if (res.optBoolean("success") || mode == "registration_pending") showPanel("pending")
            else Toast.makeText(this@LicenseActivity, res.optString("message", getString(R.string.err_generic)), Toast.LENGTH_LONG).show()
        }
    }

    // ── เปิดใช้ License ───────────────────────────────────────────────────────
    private fun activateLicense() {
        // Normalised before checking, so "ab12cd34ef56" becomes "AB12CD34EF56" and passes; 11 or
        // 13 characters, or any symbol, fail the format check.
        val key = etLicenseKey.text.toString().trim().uppercase()
        if (key.isEmpty()) { etLicenseKey.error = getString(R.string.err_key_required); return }
        if (!key.matches(Regex("^[A-Z0-9]{12}$"))) { etLicenseKey.error = getString(R.string.err_key_format); return }
        showLoading(true)
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                try { callApi("${SERVER_URL}/api_verify.php", mapOf("device_id" to deviceId, "license_key" to key)) }
                catch (_: Exception) { null }
            }
            showLoading(false)
            if (res == null) { Toast.makeText(this@LicenseActivity, getString(R.string.err_server_connect2), Toast.LENGTH_LONG).show(); return@launch }
            if (res.optBoolean("success")) {
                // Same stored fields as tryAutoRelogin, so both paths leave license_prefs in the
                // same state.
                getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE).edit()
                    .putString(KEY_LICENSE, key)
                    .putString(KEY_CUSTOMER, res.optString("customer_name"))
                    .putString(KEY_EXPIRE, res.optString("expire_date"))
                    .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                    .apply()
                val pUrl = res.optString("playlist_url", "")
                if (pUrl.isNotEmpty()) getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("saved_playlist_url", pUrl)
                    .putString("last_server_playlist_url", pUrl)
                    .apply()
                // Suspends on the main thread for 600 ms without blocking it, then leaves the
                // screen.
                delay(600); goToMain()
            } else Toast.makeText(this@LicenseActivity, "❌ ${res.optString("message", getString(R.string.err_generic))}", Toast.LENGTH_LONG).show()
        }
    }

    // ── ไปหน้าหลัก ────────────────────────────────────────────────────────────
    private fun goToMain() {
        val encPrefs = getSharedPreferences("encoder_prefs", MODE_PRIVATE)
        val savedPlaylistUrl = encPrefs.getString("saved_playlist_url", "") ?: ""
        val savedIp = encPrefs.getString("saved_ip", "") ?: ""
        val intent = when {
            savedPlaylistUrl.isNotEmpty() -> {
                Intent(this, ChannelListActivity::class.java)
                    .putExtra("extra_playlist_url", savedPlaylistUrl)
            }
            savedIp.isNotEmpty() -> {
                Intent(this, ChannelListActivity::class.java)
                    .putExtra("extra_ip", savedIp)
                    .putExtra("extra_port", ConnectionActivity.DEFAULT_PORT)
            }
            else -> Intent(this, ConnectionActivity::class.java)
        }
        startActivity(intent); finish()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private fun showPanel(panel: String) {
        layoutStart.visibility    = View.GONE
        layoutRegister.visibility = View.GONE
        layoutLicense.visibility  = View.GONE
        layoutPending.visibility  = View.GONE
        when (panel) {
            "register" -> layoutRegister.visibility = View.VISIBLE
            "license"  -> layoutLicense.visibility  = View.VISIBLE
            "pending"  -> layoutPending.visibility  = View.VISIBLE
            "start"    -> layoutStart.visibility    = View.VISIBLE
        }
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Posts params as a URL-encoded form with the secret appended, e.g. {device_id=abc} becomes
     * "device_id=abc&secret=…". Each timeout is 8 s. An HTTP error status makes reading
     * inputStream throw, so that case, network failures and non-JSON bodies all return null
     * instead of throwing. It blocks, so callers run it on Dispatchers.IO.
     */
    fun callApi(urlStr: String, params: Map<String, String>): JSONObject? {
        return try {
            val body = params.entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
            } + "&secret=${URLEncoder.encode(API_SECRET, "UTF-8")}"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
            val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).readText()
            conn.disconnect()
            JSONObject(text)
        } catch (_: Exception) { null }
    }

    /**
     * Cancelling the scope after super.onDestroy stops pending coroutines from updating destroyed
     * views or starting another activity.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
