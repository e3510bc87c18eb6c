/*
 * Acts as the launch gate: it applies the saved language, shows a terms screen with a language bar
 * until agreement is stored, then checks a stored license key with a server before routing to the
 * license, connection or player screen. Agreement, license data and encoder settings live in
 * separate SharedPreferences files that are read and written here. A successful server check syncs
 * the saved playlist URL and may clear the shared ChannelRepository list. startMain then either
 * reuses channels already in memory or reloads them from playlists and encoder addresses on a
 * background coroutine. Most routes call finish() after starting the next screen.
 */
package com.brivetor.encoderapp

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : BaseActivity() {

    companion object {
        const val PREFS_NAME        = "encoder_prefs"
        const val KEY_PLAYLIST_URL  = "saved_playlist_url"
        const val KEY_IP            = "saved_ip"
        const val KEY_LAST_CHANNEL  = "last_channel_index"
        const val KEY_ENCODER_TYPE  = "encoder_type"

        // Trial
        const val PREFS_TRIAL  = "trial_prefs"
        const val KEY_TRIAL_START = "trial_start_ms"
        /**
         * 24 hours in milliseconds: 24 × 3600 × 1000 = 86,400,000.
         */
        const val TRIAL_DAYS_MS   = 24L * 3600 * 1000   // 1 วัน
        const val KEY_AGREED = "terms_agreed"
        /**
         * Records which playlist URL last came from the server, so a later empty server reply can
         * tell a server-supplied link from one the user entered.
         */
        const val KEY_LAST_SERVER_PLAYLIST_URL = "last_server_playlist_url"
    }

    /**
     * Maps each language code to its bar button, and the linked map keeps insertion order while
     * iterating; a saved code missing from it falls back to the Thai button wherever focus is set.
     */
    private val flagMap = linkedMapOf(
        "th" to R.id.btnLangTh,
        "en" to R.id.btnLangEn,
        "zh" to R.id.btnLangZh,
        "my" to R.id.btnLangMy,
        "ms" to R.id.btnLangMs,
        "lo" to R.id.btnLangLo,
        "km" to R.id.btnLangKm
    )

    /** The channel load runs here and is cancelled with the screen. */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Wraps the context before any resources are read, so every getString here uses the saved
     * language; switchLang relies on recreate() passing through this again.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ===== Terms Gate: ไม่ยอมรับ → ปิดแอป =====
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // หากผู้ใช้เคยยอมรับแล้ว ให้ไปต่อทันที (ข้ามหน้า terms)
        if (prefs.getBoolean(KEY_AGREED, false)) {
            // Already agreed: no layout is inflated and the license check starts at once; the
            // return keeps the terms setup from running on a screen with no views.
            proceedAfterTerms()
            return
        }
        // ยังไม่ยอมรับ → แสดงหน้า terms
        if (DeviceHelper.isTV(this)) {
            // Both layouts must contain every view ID looked up below, since findViewById results
            // are used as non-null.
            setContentView(R.layout.activity_main_tv)
        } else {
            setContentView(R.layout.activity_main)
        }
        setupLangBar()
        setupTermsScreen()
        // โฟกัสปุ่มภาษาที่เลือกไว้
        findViewById<TextView>(flagMap[LocaleHelper.getSaved(this)] ?: R.id.btnLangTh).requestFocus()
    }

    /**
     * Marks the button for the saved language as active, and wires click plus D-pad center/Enter
     * to switchLang. The focus listener rereads the saved language when focus leaves, so only the
     * current language's button keeps the active colour.
     */
    private fun setupLangBar() {
        val currentLang = LocaleHelper.getSaved(this)
        val COLOR_ACTIVE   = Color.parseColor("#C9952A")
        val COLOR_INACTIVE = Color.parseColor("#CCCCCC")

        flagMap.forEach { (lang, resId) ->
            val btn = findViewById<TextView>(resId)
            if (lang == currentLang) {
                btn.setBackgroundResource(R.drawable.bg_lang_btn_active)
                btn.setTextColor(COLOR_ACTIVE)
            } else {
                btn.setBackgroundResource(R.drawable.bg_lang_btn_focus)
                btn.setTextColor(COLOR_INACTIVE)
            }

            btn.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    btn.setTextColor(COLOR_ACTIVE)
                } else {
                    btn.setTextColor(
                        if (lang == LocaleHelper.getSaved(this)) COLOR_ACTIVE else COLOR_INACTIVE
                    )
                }
            }
            btn.setOnClickListener { switchLang(lang) }
            // Consumes only the key-down of center or Enter; every other key returns false, so
            // normal D-pad focus movement still works.
            btn.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    switchLang(lang); true
                } else false
            }
        }
    }

    /**
     * Tapping the current language does nothing, avoiding a pointless recreate; otherwise the code
     * is saved and recreate() reruns attachBaseContext and onCreate in the new locale.
     */
    private fun switchLang(code: String) {
        if (LocaleHelper.getSaved(this) == code) return
        LocaleHelper.save(this, code)
        recreate()
    }

    private fun setupTermsScreen() {
        findViewById<TextView>(R.id.tvTermsTitle).text = getString(R.string.terms_title)
        findViewById<TextView>(R.id.tvTermsBody).text  = getString(R.string.terms_body)

        // ── Scroll hint ตามภาษา ──
        val lang = LocaleHelper.getSaved(this)
        // The hint is picked by saved code, not from resources; any code outside the six listed,
        // including th, gets the else branch.
        findViewById<TextView>(R.id.tvScrollHint).text = when (lang) {
            "en" -> "▲▼  Scroll to read"
            "zh" -> "▲▼  滚动阅读"
            "my" -> "▲▼  Scroll ဖတ်ရန်"
            "ms" -> "▲▼  Tatal untuk baca"
            "lo" -> "▲▼  ເລື່ອນອ່ານ"
            "km" -> "▲▼  រំកិលដើម្បីអាន"
            else -> "▲▼  เลื่อนอ่านข้อความ"
        }

        // At bottom means within 4 px of the maximum scroll, which is child height minus viewport
        // height; with no child it counts as at bottom. Example: child 2000, view 800, so scrollY
        // of 1196 or more is bottom.
        fun isAtBottom(sv: ScrollView): Boolean {
            val child = sv.getChildAt(0) ?: return true
            return sv.scrollY >= (child.height - sv.height - 4)
        }
        fun isAtTop(sv: ScrollView): Boolean = sv.scrollY <= 4

        val svTerms   = findViewById<ScrollView>(R.id.svTerms)
        // 120 dp converted to pixels; at density 2.0 each D-pad press scrolls 240 px.
        val scrollStep = (120 * resources.displayMetrics.density).toInt()

        // Up and down scroll in steps and move focus out only at an edge: up at the top goes to
        // the current language button, down at the end goes to accept. Both keys are consumed in
        // every case, so pressing down reaches accept only once the text is fully scrolled.
        svTerms.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (isAtTop(svTerms)) {
                        val cur = LocaleHelper.getSaved(this)
                        findViewById<TextView>(flagMap[cur] ?: R.id.btnLangTh).requestFocus()
                    } else svTerms.smoothScrollBy(0, -scrollStep)
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (isAtBottom(svTerms)) findViewById<android.widget.Button>(R.id.btnAccept).requestFocus()
                    else svTerms.smoothScrollBy(0, scrollStep)
                    true
                }
                else -> false
            }
        }

        // ===== ยอมรับ: จำไว้ แล้วไปหน้าถัดไป =====
        findViewById<android.widget.Button>(R.id.btnAccept).apply {
            text = getString(R.string.terms_accept)
            setOnClickListener { onAcceptTerms() }
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) { onAcceptTerms(); true } else false
            }
        }

        // ===== ไม่ยอมรับ: ปิดแอป =====
        findViewById<android.widget.Button>(R.id.btnReject).apply {
            text = getString(R.string.terms_reject)
            // finishAffinity closes this activity and those below it in the same task, so
            // rejecting leaves the app.
            setOnClickListener { finishAffinity() }
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) { finishAffinity(); true } else false
            }
        }
    }

    private fun onAcceptTerms() {
        // ===== บันทึกว่า 'ยอมรับเงื่อนไข' =====
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AGREED, true).apply()
        // The flag is written first, so the next launch skips the terms screen even if the license
        // step leaves this screen.
        proceedAfterTerms()
    }

    private fun proceedAfterTerms() {
        // An empty or absent key sends the user to LicenseActivity; otherwise the server check
        // decides the route asynchronously.
        val licPrefs = getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        val licKey = licPrefs.getString("license_key", "") ?: ""
        if (licKey.isNotEmpty()) {
            // มี key → ตรวจสอบกับ server
            refreshLicenseIfDue(licKey)
        } else {
            // ยังไม่มี Key → ไปหน้า License
            startActivity(Intent(this, LicenseActivity::class.java))
            finish()
        }
    }

    /** ตรวจสอบ license กับ server แล้วไปหน้าหลักหรือหน้า License */
    private fun refreshLicenseIfDue(licKey: String) {
        val licPrefs    = getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        // Captured before the request, so last_check records when the check began rather than when
        // the reply arrived.
        val now         = System.currentTimeMillis()

        // Runs on its own IO scope rather than the activity's scope, so onDestroy does not cancel
        // it.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            // Any network, HTTP or JSON parsing failure becomes null, which is later treated as
            // offline and keeps the stored key.
            val json: JSONObject? = try {
                val deviceId = android.provider.Settings.Secure.getString(this@MainActivity.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                // Form body with each value URL-encoded, matching the form-urlencoded content type
                // set below.
                val postData = "device_id=${java.net.URLEncoder.encode(deviceId,"UTF-8")}" +
                        "&license_key=${java.net.URLEncoder.encode(licKey,"UTF-8")}" +
                        "&secret=${java.net.URLEncoder.encode("YOUR_API_SECRET","UTF-8")}"
                val conn = (java.net.URL("${LicenseActivity.SERVER_URL}/api_verify.php")
                    .openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 6000; readTimeout = 6000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Writing the body inside apply sends the request; reading inputStream next
                    // waits for the reply.
                    outputStream.write(postData.toByteArray())
                }
                val resp = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                JSONObject(resp)
            } catch (_: Exception) {
                null
            }

            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                // Three outcomes: success syncs and continues, an explicit failure may revoke the
                // key, and no usable reply continues with the stored key.
                if (json != null && json.optBoolean("success")) {
                    // server ยืนยัน OK → อัปเดต last_check + expire_date + playlist_url
                    licPrefs.edit()
                        .putLong("last_check", now)
                        .apply { val d = json.optString("expire_date",""); if (d.isNotEmpty()) putString("expire_date", d) }
                        .apply()
                    val serverPlaylist = json.optString("playlist_url", "")
                    val encPrefs = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                    val currentSaved = encPrefs.getString(MainActivity.KEY_PLAYLIST_URL, "") ?: ""
                    val prevServerUrl = encPrefs.getString(MainActivity.KEY_LAST_SERVER_PLAYLIST_URL, "") ?: ""

                    // Non-empty server URL: saved as both current and tracked. Empty with the
                    // current link equal to the tracked one: the server withdrew it, so both keys
                    // and the channels are cleared. Empty with a user-entered link: only the
                    // tracking key is dropped. Example: saved A, tracked A, server empty leads to
                    // both being removed.
                    when {
                        // Server มี URL → sync; ลิงก์เปลี่ยน → เคลียร์ cache
                        serverPlaylist.isNotEmpty() -> {
                            if (serverPlaylist != currentSaved) {
                                // Emptying the cache forces startMain past its in-memory branch
                                // into a fresh load from the new URL.
                                ChannelRepository.channels = emptyList()
                            }
                            encPrefs.edit()
                                .putString(MainActivity.KEY_PLAYLIST_URL, serverPlaylist)
                                .putString(MainActivity.KEY_LAST_SERVER_PLAYLIST_URL, serverPlaylist)
                                .apply()
                        }
                        // Server ว่าง + เคย sync จาก server → ล้างทิ้ง (ลิงก์ถูกถอดออก)
                        currentSaved.isNotEmpty() && currentSaved == prevServerUrl -> {
                            encPrefs.edit()
                                .remove(MainActivity.KEY_PLAYLIST_URL)
                                .remove(MainActivity.KEY_LAST_SERVER_PLAYLIST_URL)
                                .apply()
                            ChannelRepository.channels = emptyList()
                        }
                        // Server ว่าง + ลิงก์ที่บันทึกไม่ใช่ของ server → ล้าง tracking ทิ้ง
                        prevServerUrl.isNotEmpty() -> {
                            encPrefs.edit().remove(MainActivity.KEY_LAST_SERVER_PLAYLIST_URL).apply()
                        }
                    }
                    startMain()
                } else if (json != null && !json.optBoolean("success")) {
                    val msg = json.optString("message", "")
                    // Only messages containing one of these fragments revoke the key; any other
                    // failure message still continues to startMain.
                    if (msg.contains("หมดอายุ") || msg.contains("ระงับ")
                        || msg.contains("expired") || msg.contains("suspended")
                        || msg.contains("trial_expired")) {
                        // Removing the key makes proceedAfterTerms send the user to
                        // LicenseActivity on the next launch, while last_license_key keeps the old
                        // value.
                        licPrefs.edit()
                            .remove("license_key").remove("expire_date").remove("last_check")
                            .putString("last_license_key", licKey)  // จำ key เดิมไว้
                            .apply()
                        Toast.makeText(this@MainActivity, "❌ License หมดอายุ กรุณากรอก License Key ใหม่", Toast.LENGTH_LONG).show()
                        startActivity(Intent(this@MainActivity, LicenseActivity::class.java))
                        finish()
                    } else {
                        startMain()
                    }
                } else {
                    // ไม่มีเน็ต → ใช้ key เดิม
                    startMain()
                }
            }
        }
    }

    /**
     * Prefers channels already held in ChannelRepository; otherwise it loads when a playlist URL
     * or IP is saved, and opens ConnectionActivity when neither is.
     */
    fun startMain() {
        val encPrefs = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        val url       = encPrefs.getString(MainActivity.KEY_PLAYLIST_URL, "")  ?: ""
        val ip        = encPrefs.getString(MainActivity.KEY_IP,           "")  ?: ""
        val ch        = encPrefs.getInt   (MainActivity.KEY_LAST_CHANNEL,   0)
        val type      = encPrefs.getString(MainActivity.KEY_ENCODER_TYPE, "hls") ?: "hls"

        if (ChannelRepository.channels.isNotEmpty()) {
            // A saved index at or beyond the list size falls back to 0: with 5 channels, index 7
            // plays channel 0.
            val safeIndex = if (ch < ChannelRepository.channels.size) ch else 0
            startActivity(Intent(this, PlayerActivity::class.java).apply {
                putExtra("extra_channel_index", safeIndex)
                putExtra("extra_is_live", true)
            })
            finish()
            return
        }

        if (url.isNotEmpty() || ip.isNotEmpty()) {
            // รวม IP ที่บันทึกไว้
            val allIps = listOfNotNull(
                ip.takeIf    { it.isNotEmpty() },
                encPrefs.getString("saved_ip2", "")?.takeIf { it.isNotEmpty() },
                encPrefs.getString("saved_ip3", "")?.takeIf { it.isNotEmpty() }
            )
            // Empty values become null here; loadAndPlayDirect treats null and empty the same way.
            loadAndPlayDirect(allIps.ifEmpty { null }, url.ifEmpty { null }, type, ch)
        } else {
            startActivity(Intent(this, ConnectionActivity::class.java))
            finish()
        }
    }

    /**
     * โหลด channel list จาก IP + playlist → play ทันที
     * ตรงไปที่ PlayerActivity โดยไม่ผ่าน ChannelListActivity
     */
    private fun loadAndPlayDirect(
        ips: List<String>?, playlistUrl: String?,
        encoderType: String, lastChannel: Int
    ) {
        // Not cancelable by the user; both the success path and the error path dismiss it on the
        // main thread.
        val progress = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading_channels))
            setCancelable(false)
            show()
        }

        // Uses the activity scope, so onDestroy cancels a load still in progress.
        scope.launch(Dispatchers.IO) {
            try {
                val allChannels = mutableListOf<Channel>()

                // โหลดจาก playlist URL หลัก
                if (!playlistUrl.isNullOrEmpty()) {
                    // Each source's failure is swallowed, so one unreachable playlist or encoder
                    // does not stop the others.
                    try { allChannels.addAll(ChannelParser.parseM3U8(PlaylistSource.readText(playlistUrl), "", "")) } catch (_: Exception) {}
                }

                // โหลดจาก extra_playlist_urls
                val encPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Extra playlists are joined by "|||"; empty pieces are dropped and the primary
                // URL is skipped so it isn't fetched twice.
                val extraPlaylists = encPrefs.getString("extra_playlist_urls", "")
                    ?.split("|||")?.filter { it.isNotEmpty() } ?: emptyList()
                extraPlaylists.forEach { url ->
                    if (url != playlistUrl) {
                        try { allChannels.addAll(ChannelParser.parseM3U8(PlaylistSource.readText(url), "", "")) } catch (_: Exception) {}
                    }
                }
                // รวม encoder IPs หลัก + extra_encoder_ips
                val extraIps = encPrefs.getString("extra_encoder_ips", "")
                    ?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
                // Saved and extra IPs are merged and made distinct below, so an address in both
                // lists is queried only once.
                val allIps = (ips ?: emptyList<String>()) + extraIps

                // โหลดจาก encoder IP ทุกตัว
                allIps.distinct().forEach { ip ->
                    try {
                        // UDP type reads only the UDP list; HLS tries the m3u8 first and falls
                        // back to the UDP list only when that parse yields no channels.
                        if (encoderType == "udp") {
                            val json = java.net.URL("http://$ip:${ConnectionActivity.DEFAULT_PORT}/udp_channel_list").readBytes()
                            allChannels.addAll(ChannelParser.parseUdpList(String(json)))
                        } else {
                            // HLS: fetch m3u8 ก่อน ถ้าว่างใช้ UDP list
                            val m3u8 = java.net.URL("http://$ip:${ConnectionActivity.DEFAULT_PORT}/channel_list.m3u8").readBytes()
                            val hls = ChannelParser.parseM3U8(String(m3u8), ip, ConnectionActivity.DEFAULT_PORT)
                            allChannels.addAll(hls)
                            if (hls.isEmpty()) {
                                // fallback: fetch UDP list
                                val udp = java.net.URL("http://$ip:${ConnectionActivity.DEFAULT_PORT}/udp_channel_list").readBytes()
                                allChannels.addAll(ChannelParser.parseUdpList(String(udp)))
                            }
                        }
                    } catch (_: Exception) {}
                }

                // Keeps the first channel for each URL, so playlist entries win over duplicates
                // from encoders added later.
                val uniqueChannels = allChannels.distinctBy { it.url }

                withContext(Dispatchers.Main) {
                    progress.dismiss()
                    if (uniqueChannels.isEmpty()) {
                        showConnectionErrorDialog()
                    } else {
                        ChannelRepository.channels = uniqueChannels
                        // Same out-of-range fallback to index 0 as in startMain.
                        val safeIndex = if (lastChannel < uniqueChannels.size) lastChannel else 0
                        startActivity(Intent(this@MainActivity, PlayerActivity::class.java).apply {
                            putExtra("extra_channel_index", safeIndex)
                            putExtra("extra_is_live", true)
                        })
                        finish()
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    progress.dismiss()
                    showConnectionErrorDialog()
                }
            }
        }
    }

    /**
     * Cancelling the scope stops a pending channel load from touching this activity after it is
     * gone.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    /**
     * Not cancelable, so the user must press OK, which finishes this activity.
     */
    fun showConnectionErrorDialog() {
        android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.connection_error_title))
            .setMessage(getString(R.string.connection_error_message))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.btn_ok)) { _, _ -> finish() }
            .show()
    }

    // ===== TRIAL via API =====

    /**
     * Fire-and-forget: แจ้ง server เพื่อเริ่มช่วงทดลองใช้งาน
     */
    private fun notifyServerTrial() {
        // The device ID is read on the calling thread; the request runs on a plain non-daemon
        // thread, its response is read and discarded, and every error is ignored.
        val deviceId = android.provider.Settings.Secure.getString(
            contentResolver, android.provider.Settings.Secure.ANDROID_ID
        )
        Thread {
            try {
                val postData = "device_id=${java.net.URLEncoder.encode(deviceId, "UTF-8")}" +
                               "&secret=${java.net.URLEncoder.encode("YOUR_API_SECRET", "UTF-8")}"
                val conn = (java.net.URL("${LicenseActivity.SERVER_URL}/api_trial.php").openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 8000
                    readTimeout    = 8000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                conn.outputStream.use { it.write(postData.toByteArray()) }
                // Reading the response completes the exchange before disconnecting; the bytes
                // themselves are unused.
                conn.inputStream.use  { it.readBytes() }
                conn.disconnect()
            } catch (_: Exception) {}
        }.apply { isDaemon = false }.start()
    }
}
