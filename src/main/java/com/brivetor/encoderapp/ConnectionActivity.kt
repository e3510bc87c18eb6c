/*
 * Collects up to three encoder addresses or one playlist URL, falls back to values saved in the
 * "encoder_prefs" preferences when a field is left empty, and validates the input before writing
 * the accepted values back. Encoder loads fetch each address's channel list over HTTP in parallel
 * and merge the results into ChannelRepository, dropping duplicate URLs. Playlist loads read a
 * single source and replace the repository's channels. Both loads run in the screen's coroutine
 * scope behind a progress dialog the user cannot dismiss. On success, both open PlayerActivity at
 * channel 0 and close this screen.
 */
package com.brivetor.encoderapp

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connexion.
 *
 * - IP secondaire et tertiaire optionnelles
 * - Fusion automatique si plusieurs encodeurs renseignés
 */
class ConnectionActivity : BaseActivity() {

    private lateinit var etIp:          EditText
    private lateinit var etIp2:         EditText
    private lateinit var etIp3:         EditText
    private lateinit var etPlaylistUrl: EditText

    private val playlistPicker = PlaylistFilePicker(this)
    /** Loads run here and are cancelled with the screen, so none touches it once it is destroyed. */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        const val EXTRA_IP           = "extra_ip"
        const val EXTRA_PORT         = "extra_port"
        const val EXTRA_ENCODER_TYPE = "extra_encoder_type"
        const val EXTRA_PLAYLIST_URL = "extra_playlist_url"
        // Kept as a string because it is placed directly into request URLs and is also passed to
        // the M3U8 parser.
        const val DEFAULT_PORT       = "9000"
        const val KEY_IP2            = "saved_ip2"
        const val KEY_IP3            = "saved_ip3"
        const val KEY_IP4            = "saved_ip4"  // non utilisé
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both layouts must define the same view IDs; only the file-picker button is looked up as
        // optional.
        if (DeviceHelper.isTV(this)) {
            setContentView(R.layout.activity_connection_tv)
        } else {
            setContentView(R.layout.activity_connection)
        }

        etIp          = findViewById(R.id.etIp)
        etIp2         = findViewById(R.id.etIp2)
        etIp3         = findViewById(R.id.etIp3)
        etPlaylistUrl = findViewById(R.id.etPlaylistUrl)

        // The same preference file name and keys are read again in connectEncoders and
        // connectPlaylist, so they must stay in step.
        val prefs = getSharedPreferences("encoder_prefs", MODE_PRIVATE)
        val savedIp   = prefs.getString("saved_ip",           "") ?: ""
        val savedIp2  = prefs.getString(KEY_IP2,              "") ?: ""
        val savedIp3  = prefs.getString(KEY_IP3,              "") ?: ""
        val savedPlay = prefs.getString("saved_playlist_url", "") ?: ""

        // Saved values are shown only as masked hints and never as text, so a field looks empty.
        // Connecting with it blank then reuses the saved value.
        if (savedIp.isNotEmpty())   etIp.hint          = maskIp(savedIp)
        if (savedIp2.isNotEmpty())  etIp2.hint         = maskIp(savedIp2)
        if (savedIp3.isNotEmpty())  etIp3.hint         = maskIp(savedIp3)
        if (savedPlay.isNotEmpty()) etPlaylistUrl.hint = maskUrl(savedPlay)

        val btnHls      = findViewById<Button>(R.id.btnConnectHls)
        val btnUdp      = findViewById<Button>(R.id.btnConnectUdp)
        val btnPlaylist = findViewById<Button>(R.id.btnConnectPlaylist)

        btnHls.setOnClickListener      { connectEncoders("hls") }
        btnUdp.setOnClickListener      { connectEncoders("udp") }
        btnPlaylist.setOnClickListener { connectPlaylist() }

        // The nullable lookup lets a layout omit the picker button. The callback clears any error,
        // puts the caret after the chosen URL and moves focus to the connect button.
        findViewById<Button?>(R.id.btnPickPlaylistFile)?.setOnClickListener {
            playlistPicker.pick { fileUrl ->
                etPlaylistUrl.error = null
                etPlaylistUrl.setText(fileUrl)
                etPlaylistUrl.setSelection(etPlaylistUrl.text.length)
                btnPlaylist.requestFocus()
            }
        }

        // listOfNotNull drops the picker button when it is absent. A focused button grows to 108%
        // over 120 ms, which makes the focus visible when navigating with a remote.
        listOfNotNull(btnHls, btnUdp, btnPlaylist,
            findViewById<Button?>(R.id.btnPickPlaylistFile)
        ).forEach { btn ->
            btn.setOnFocusChangeListener { v, has ->
                v.animate().scaleX(if (has) 1.08f else 1.0f)
                    .scaleY(if (has) 1.08f else 1.0f).setDuration(120L).start()
            }
        }

        etIp.imeOptions         = EditorInfo.IME_ACTION_DONE
        etPlaylistUrl.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    // ── Connexion multi-encodeurs ─────────────────────────────────────────────

    private fun connectEncoders(type: String) {
        val prefs = getSharedPreferences("encoder_prefs", MODE_PRIVATE)
        val savedIp  = prefs.getString("saved_ip",  "") ?: ""
        val savedIp2 = prefs.getString(KEY_IP2,     "") ?: ""
        val savedIp3 = prefs.getString(KEY_IP3,     "") ?: ""

        // A blank field falls back to the saved address, so pressing connect with nothing typed
        // reconnects to the last encoders.
        val ip1 = etIp.text.toString().trim().ifEmpty { savedIp }
        if (ip1.isEmpty()) { etIp.error = getString(R.string.err_ip_required); return }

        val ip2 = etIp2.text.toString().trim().ifEmpty { savedIp2 }
        val ip3 = etIp3.text.toString().trim().ifEmpty { savedIp3 }

        val allIps = listOf(ip1, ip2, ip3)
            .filter { it.isNotEmpty() && isValidIp(it) }

        if (allIps.isEmpty()) { etIp.error = getString(R.string.err_ip_invalid); return }

        // Addresses are saved compacted. A valid second address therefore moves into "saved_ip"
        // when the first is rejected. Clearing the playlist URL stops the playlist field from
        // falling back to it later.
        prefs.edit().apply {
            putString("saved_ip",            allIps.getOrNull(0) ?: "")
            putString(KEY_IP2,               allIps.getOrNull(1) ?: "")
            putString(KEY_IP3,               allIps.getOrNull(2) ?: "")
            putString("encoder_type",        type)
            putInt("last_channel_index",     0)
            putString("saved_playlist_url",  "")
            apply()
        }

        hideKeyboard()
        loadMultiEncoder(allIps, type)
    }

    // ── Connexion playlist URL ────────────────────────────────────────────────

    private fun connectPlaylist() {
        val prefs    = getSharedPreferences("encoder_prefs", MODE_PRIVATE)
        val savedUrl = prefs.getString("saved_playlist_url", "") ?: ""
        val typedUrl = etPlaylistUrl.text.toString().trim()
        val url      = if (typedUrl.isNotEmpty()) typedUrl else savedUrl

        if (url.isEmpty()) { etPlaylistUrl.error = getString(R.string.err_url_required); return }
        if (!PlaylistSource.isSupported(url)) {
            etPlaylistUrl.error = getString(R.string.err_url_http); return
        }

        // Only "saved_ip" is cleared, so the second and third saved addresses still act as
        // fallbacks for a later encoder connection.
        prefs.edit().apply {
            putString("saved_playlist_url", url)
            putString("saved_ip",           "")
            putInt("last_channel_index",    0)
            apply()
        }

        hideKeyboard()
        loadPlaylistDirect(url)
    }

    private fun maskIp(ip: String): String {
        val parts = ip.split(".")
        return if (parts.size == 4) "${parts[0]}.xxx.x.xxx" else "xxx.xxx.xxx.xxx"
    }

    private fun maskUrl(url: String): String {
        return try {
            val uri = URL(url)
            "${uri.protocol}://xxx.xxx/xxx"
        } catch (_: Exception) { "xxx://xxx.xxx/xxx" }
    }

    // ── Chargement playlist direct ────────────────────────────────────────────

    private fun loadPlaylistDirect(url: String) {
        val dialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading_playlist))
            setCancelable(false); show()
        }
        scope.launch(Dispatchers.IO) {
            try {
                val content  = PlaylistSource.readText(url)
                // Empty address and port are passed because the playlist does not come from an
                // encoder.
                val channels = ChannelParser.parseM3U8(content, "", "")
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    if (channels.isEmpty()) {
                        Toast.makeText(this@ConnectionActivity,
                            getString(R.string.no_channels), Toast.LENGTH_LONG).show()
                    } else {
                        // Replaces the channel list outright, whereas an encoder load merges with
                        // whatever is already there.
                        ChannelRepository.channels = channels
                        Toast.makeText(this@ConnectionActivity,
                            getString(R.string.load_success, channels.size), Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@ConnectionActivity, PlayerActivity::class.java).apply {
                            putExtra("extra_channel_index", 0)
                            putExtra("extra_is_live", true)
                        })
                        // Finishing keeps the back button from returning to this form over the
                        // player.
                        finish()
                    }
                }
            } catch (e: Exception) {
                // Any read or parse failure lands here. The dialog must be dismissed because it
                // cannot be cancelled by the user.
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    Toast.makeText(this@ConnectionActivity,
                        getString(R.string.connect_error, e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ── Chargement multi-encodeurs ────────────────────────────────────────────

    /**
     * Charge et fusionne les listes de plusieurs encodeurs.
     * Les requêtes sont parallélisées.
     */
    private fun loadMultiEncoder(ips: List<String>, type: String) {
        val dialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading_encoders_count, ips.size))
            setCancelable(false); show()
        }

        scope.launch(Dispatchers.IO) {
            try {
                // Charge tous les encodeurs en parallèle
                val deferreds = ips.map { ip ->
                    async {
                        try {
                            val endpoint = if (type == "udp") "/udp_channel_list" else "/channel_list.m3u8"
                            val content  = URL("http://$ip:$DEFAULT_PORT$endpoint").readBytes()
                            val text     = String(content, Charsets.UTF_8)
                            if (type == "udp") ChannelParser.parseUdpList(text)
                            else               ChannelParser.parseM3U8(text, ip, DEFAULT_PORT)
                        } catch (_: Exception) { emptyList() }
                    }
                }
                // Fusionne tous les résultats
                val channels = deferreds.awaitAll().flatten()

                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    if (channels.isEmpty()) {
                        Toast.makeText(this@ConnectionActivity,
                            getString(R.string.no_channels_encoder),
                            Toast.LENGTH_LONG).show()
                    } else {
                        // Fusionne avec la playlist existante si déjà chargée
                        val existing = ChannelRepository.channels
                        // Existing channels come first, so on a duplicate URL the older entry
                        // wins. Suppose there are 5 existing and 4 fetched, one of them a
                        // duplicate: the repository ends with 8, while the toast still reports 4.
                        ChannelRepository.channels = (existing + channels)
                            .distinctBy { it.url }   // dédoublonnage par URL

                        Toast.makeText(this@ConnectionActivity,
                            getString(R.string.load_success, channels.size),
                            Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@ConnectionActivity, PlayerActivity::class.java).apply {
                            putExtra("extra_channel_index", 0)
                            putExtra("extra_is_live", true)
                        })
                        finish()
                    }
                }
            } catch (e: Exception) {
                // Reached only by failures outside the per-address catches, because those already
                // turn fetch errors into empty lists.
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    Toast.makeText(this@ConnectionActivity,
                        getString(R.string.connect_error_msg, e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Cancelling stops any load still running, so its callback cannot show dialogs or start the
     * player after the screen is gone.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Does nothing when no view has focus, because there is no window token to pass.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    private fun isValidIp(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false
        return parts.all { p -> val n = p.toIntOrNull(); n != null && n in 0..255 }
    }
}
