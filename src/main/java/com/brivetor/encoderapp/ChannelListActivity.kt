/*
 * Shows a D-pad-friendly grid of channels merged from playlist links and encoder hosts, with
 * category tabs, search, favourites and a settings dialog that adds sources. onCreate takes
 * settings from intent extras or the encoder_prefs preferences, binds views and calls
 * loadAllChannels. That load fetches every source through fetchAndParse, dedupes by URL into
 * allChannels, and builds the tabs and grid. Tab, search and favourite changes rebuild the adapter
 * from allChannels and set currentList with it, which channelAt relies on. Load counters feed the
 * header status, and opening a channel publishes allChannels to ChannelRepository and passes
 * PlayerActivity an index into it.
 */
package com.brivetor.encoderapp

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * แหล่งช่อง 2 แบบ (รวมเป็นหนึ่ง):
 *
 * 1) ลิงก์ Playlist (M3U/M3U8 ภายนอก) — บันทึก `playlistUrl` + extraPlaylistUrls
 * 2) Encoder IP + ประเภท — กรอก IP ได้หลายเครื่อง (คั่น , หรือเว้นวรรค)
 *    ทั้ง HLS และ UDP บันทึกใน extraEncoderIps เป็น "ip|hls" / "ip|udp" (IP แรกเป็น `ip` หลัก)
 *    ทั้งสองส่วน (ลิงก์ + encoder) "มีได้พร้อมกัน" และรวมเรียงช่องต่อกัน
 */
class ChannelListActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra naming the tab to select. It is read in onCreate and onNewIntent and held
         * in pendingCategory until channels are loaded.
         */
        const val EXTRA_CATEGORY = "extra_category"
        /**
         * Intent extra with a channel URL to focus once the list is shown. applyCategoryFilter
         * consumes it once.
         */
        const val EXTRA_FOCUS_URL = "extra_focus_url"
        /**
         * Label of the all-channels tab. It is also the value kept in selectedCategory and under
         * KEY_LAST_CATEGORY, and the fallback whenever a saved category no longer exists.
         */
        private const val TAB_ALL = "ทั้งหมด"

        /** key extra */
        const val KEY_EXTRA_URLS = "extra_playlist_urls"
        /**
         * These have the same text as the literal keys that onCreate and saveExtraSources use, so
         * either form reaches the same stored value.
         */
        const val KEY_EXTRA_IPS  = "extra_encoder_ips"

        /**
         * saveLastCategory writes this on every tab change. loadAllChannels reads it when no
         * category came through the intent.
         */
        const val KEY_LAST_CATEGORY = "last_category"
        /**
         * Stored as a string set, and toggleFavorite rewrites the whole set on each change.
         */
        const val KEY_FAVORITES     = "favorite_channel_urls"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var tvFavEmpty: TextView
    private lateinit var categoryScroll: HorizontalScrollView
    private lateinit var llCategoryTabs: LinearLayout

    /** หมวดที่เลือกอยู่ */
    private var selectedCategory: String = TAB_ALL

    /** ส่วนค้นหาช่อง */
    private lateinit var searchBar: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var tvSearchCount: TextView
    private var searchMode = false

    /** ช่องทั้งหมด (ไม่ซ้ำ URL) — ไว้แสดงเลขช่องต่อเนื่อง */
    private var allChannels: List<Channel> = emptyList()

    /** รายการที่กำลังแสดง (ทั้งหมด/หมวด/ผลค้นหา) — ใช้แมปตำแหน่ง → channel ตอน toggle fav */
    private var currentList: List<Channel> = emptyList()

    /** URL ช่อง "ที่ถูกใจ" — persist ไว้ (key KEY_FAVORITES) */
    private val favoriteUrls = linkedSetOf<String>()
    /**
     * Lazy so the string resource is read only once the activity is running. The text also serves
     * as the favourites tab's category key, so comparisons with selectedCategory use it.
     */
    private val favTabLabel by lazy { getString(R.string.tab_favorites) }

    private lateinit var tvHeaderLicense: TextView
    private lateinit var tvHeaderStatus: TextView

    /** สรุปการเชื่อมต่อแหล่งข้อมูล: นับผ่าน/ล้มเหลว + ความหน่วง (ms) ของแต่ละแหล่งที่ผ่าน */
    private var netSourceTotal = 0
    /**
     * Count of network sources that returned a parsed list. When it is zero,
     * updateConnectionStatus shows the local-file status instead of a quality rating.
     */
    private var netSourceOk = 0
    private var localSourceOk = 0
    /**
     * Holds one latency in ms per successful network source, and updateConnectionStatus averages
     * them.
     */
    private val netLatencies = ArrayList<Long>()

    /**
     * Primary encoder host. It is also passed to ChannelParser.parseM3U8 for every HLS playlist
     * parsed, whatever its source.
     */
    private var ip = ""
    /**
     * Secondary hosts are read only from saved preferences, and loadAllChannels fetches them with
     * the same encoderType as the primary.
     */
    private var ip2 = ""
    private var ip3 = ""
    /**
     * Comes from the intent or DEFAULT_PORT and is never read from preferences. encoderUrl applies
     * it to every encoder host.
     */
    private var port = ""
    private var playlistUrl = ""
    /** encoder หลักเป็น HLS หรือ UDP — เลือก endpoint ของ IP หลัก */
    private var encoderType = "hls"

    /** ลิงก์ Playlist ทั้งหมดที่เคย login */
    private val extraPlaylistUrls = linkedSetOf<String>()
    /** Encoder IP ทั้งหมดที่เคย login (เก็บเป็น "ip|hls" / "ip|udp") */
    private val extraEncoderIps = linkedSetOf<String>()

    /**
     * The Main dispatcher keeps all field updates on the UI thread. SupervisorJob means a
     * cancelled load leaves the scope usable for the next one. The scope is cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** The load in progress; a new load cancels it, so a stale one never replaces the list. */
    private var loadJob: Job? = null
    private val playlistPicker = PlaylistFilePicker(this)

    // ─────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)

        // Each setting prefers a non-empty intent extra, then falls back to the saved preference,
        // then to an empty string.
        val prefs = getSharedPreferences("encoder_prefs", MODE_PRIVATE)
        ip = intent.getStringExtra("extra_ip")?.takeIf { it.isNotEmpty() }
            ?: prefs.getString("saved_ip", "") ?: ""
        // The port has no saved preference, so a missing or empty extra gives DEFAULT_PORT.
        port = intent.getStringExtra("extra_port")?.takeIf { it.isNotEmpty() } ?: ConnectionActivity.DEFAULT_PORT
        playlistUrl = intent.getStringExtra("extra_playlist_url")?.takeIf { it.isNotEmpty() }
            ?: prefs.getString("saved_playlist_url", "") ?: ""
        pendingCategory  = intent.getStringExtra(EXTRA_CATEGORY)?.takeIf { it.isNotEmpty() }

        pendingFocusUrl  = intent.getStringExtra(EXTRA_FOCUS_URL)?.takeIf { it.isNotEmpty() }
        // Here an empty extra is kept as it is. loadAllChannels treats any value other than udp as
        // hls.
        encoderType = intent.getStringExtra("extra_encoder_type")
            ?: prefs.getString("encoder_type", "hls") ?: "hls"

        // โหลด IP เพิ่มเติม
        ip2 = prefs.getString("saved_ip2", "") ?: ""
        ip3 = prefs.getString("saved_ip3", "") ?: ""

        // โหลด extra encoders / playlists
        prefs.getString("extra_encoder_ips", "")?.let { extraEncoderIps.addAll(it.split(",").filter { e -> e.isNotEmpty() }) }
        // saveExtraSources joins encoder entries with ',' and playlist URLs with '|||'. Empty
        // pieces from an empty stored string are dropped, and the linked sets keep the saved
        // order.
        prefs.getString("extra_playlist_urls", "")?.let { extraPlaylistUrls.addAll(it.split("|||").filter { u -> u.isNotEmpty() }) }

        supportActionBar?.hide()

        tvHeaderLicense = findViewById(R.id.tvHeaderLicense)
        tvHeaderStatus  = findViewById(R.id.tvHeaderStatus)
        tvFavEmpty = findViewById(R.id.tvFavEmpty)

        // Favourites must be loaded before the grid is built, because the attach listener below
        // reads them for each badge.
        favoriteUrls += prefs.getStringSet(KEY_FAVORITES, emptySet()).orEmpty()
        tvHeaderLicense.text = getLicenseStatus()

        findViewById<LinearLayout>(R.id.btnSettings).setOnClickListener { showIpSettingsDialog() }
        setupSearch()
        // Scales the settings button on focus so D-pad focus is visible.
        findViewById<LinearLayout>(R.id.btnSettings).setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.1f else 1f).scaleY(if (hasFocus) 1.1f else 1f).setDuration(150).start()
        }

        recyclerView     = findViewById(R.id.recyclerChannels)
        progressBar      = findViewById(R.id.progressBar)
        tvStatus         = findViewById(R.id.tvStatus)
        categoryScroll   = findViewById(R.id.categoryScroll)
        llCategoryTabs   = findViewById(R.id.llCategoryTabs)

        val gridLayoutManager = GridLayoutManager(this, GRID_COLUMNS)
        recyclerView.layoutManager = gridLayoutManager
        // Spacing is converted to pixels once here; GridSpacingDecoration shows how it is split
        // between columns.
        recyclerView.addItemDecoration(GridSpacingDecoration(GRID_COLUMNS, dpToPx(GRID_SPACING_DP)))
        recyclerView.isFocusable = true
        // Lets focus land on grid items before the RecyclerView itself, so the D-pad moves between
        // channels.
        recyclerView.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS

        // long-press → toggle favorite + badge
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // Runs for every view the grid attaches, including recycled ones. The long-click
            // handler and the favourite badge are therefore set again each time a view is rebound.
            override fun onChildViewAttachedToWindow(view: View) {
                view.isLongClickable = true
                view.setOnLongClickListener {
                    // Returns false when the view has no adapter position, so the long press is
                    // not consumed.
                    val ch = channelAt(it) ?: return@setOnLongClickListener false
                    toggleFavorite(ch, it)
                    true
                }
                // Recycled views keep their previous foreground, so the badge is recomputed here
                // for the channel now at this position.
                updateFavBadge(view, channelAt(view))
            }
            override fun onChildViewDetachedFromWindow(view: View) {}
        })

        // All views the load touches (progress bar, status text, grid, empty-state text) are bound
        // above, so this call must stay after them.
        loadAllChannels()
    }

    // ─────────────────────────────────────────────────────────────────────
    // Load & merge ทั้งลิงก์ playlist + encoder IP (รองรับได้พร้อมกัน)
    // ─────────────────────────────────────────────────────────────────────
    private fun loadAllChannels() {
        showLoading(true)
        tvStatus.text = getString(R.string.loading_channels)
        // Category priority is pendingCategory from the intent, then the last saved tab, then
        // TAB_ALL. setupCategoryTabs later resets it to TAB_ALL if that tab does not exist.
        selectedCategory = pendingCategory
            ?: getSharedPreferences("encoder_prefs", MODE_PRIVATE)
                .getString(KEY_LAST_CATEGORY, TAB_ALL)
            ?: TAB_ALL
        /* เริ่มสะสมสถานะการเชื่อมต่อใหม่ทุกครั้งที่โหลด/รีโหลด */
        netSourceTotal = 0; netSourceOk = 0; localSourceOk = 0; netLatencies.clear()
        setHeaderStatus(getString(R.string.status_connecting), "#AAAAAA")

        // A cancelled job may still be inside a blocking read on the IO dispatcher. Its
        // cancellation takes effect when withContext returns, before it touches the UI.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Sources are appended in a fixed order: main playlist, extra playlists, primary
            // hosts, then extra encoder entries. After dedupe the first occurrence of a URL wins,
            // which fixes its channel number.
            val collected = mutableListOf<Channel>()

            // 1) ลิงก์ Playlist (แหล่ง M3U/M3U8 เสริม) — ถ้ามี
            if (playlistUrl.isNotEmpty()) {
                collected += fetchAndParse(playlistUrl, ChannelType.HLS)
            }

            // 1.1) ลิงก์ Playlist เพิ่มเติม (extraPlaylistUrls) — รวมเข้ามา
            extraPlaylistUrls.forEach { url ->
                if (url != playlistUrl) collected += fetchAndParse(url, ChannelType.HLS)
            }

            // 1.2) Encoder IP หลายเครื่อง (ip, ip2, ip3) — รวมทั้งหมด
            val allIps = listOf(ip, ip2, ip3).filter { it.isNotEmpty() }.distinct()
            // Because of distinct(), a host saved as both ip and ip2 is fetched only once.
            for (encoderIp in allIps) {
                // Every primary host uses the single encoderType, and any stored value other than
                // udp means hls.
                val type = if (encoderType == "udp") "udp" else "hls"
                collected += fetchEncoder(encoderIp, type)
            }

            // 1.3) Encoder IP เพิ่มเติม (extraEncoderIps) — รวมเข้ามา
            extraEncoderIps.forEach { entry ->
                val eIp   = entryIp(entry)
                // eType is null for a bare entry with no recognised type suffix.
                val eType = entryType(entry)
                if (eIp.isEmpty()) return@forEach
                // ถ้า IP ซ้ำกับ allIps และ type ตรงกัน → ไม่ซ้ำ (main list จัดการไปแล้ว)
                if (eIp in allIps && (eType == null || eType == (if (encoderType == "udp") "udp" else "hls"))) return@forEach
                // เก็บผลการลอง HLS กับ UDP รวมเป็น "หนึ่ง" เพื่อให้นับ IP ถูก (แยก HLS/UDP จะนับ 2 ทำให้ ok>total)
                if (eType == "udp" || eType == "hls") {
                    // A typed entry needs one fetch, which fetchAndParse counts as one source.
                    collected += fetchEncoder(eIp, eType)
                } else {
                    // An untyped entry tries both endpoints with tracking off, then is counted
                    // here as one source that succeeds if either list is non-empty. For example,
                    // if HLS fails and UDP returns 5 channels, total and ok each rise by 1, and
                    // one latency covering both requests is recorded.
                    val t0 = System.currentTimeMillis()
                    val hlsCh = fetchAndParse(encoderUrl(eIp, "hls"), ChannelType.HLS, track = false)
                    val udpCh = fetchAndParse(encoderUrl(eIp, "udp"), ChannelType.UDP, track = false)
                    netSourceTotal++
                    if (hlsCh.isNotEmpty() || udpCh.isNotEmpty()) { netSourceOk++; netLatencies += System.currentTimeMillis() - t0 }
                    collected += hlsCh; collected += udpCh
                }
            }

            // Dedupe by URL ก่อนแสดง
            allChannels = collected.distinctBy { it.url }
            showLoading(false)
            // If no source yielded a channel, the failure dialog is shown, and dismissing it
            // finishes the activity.
            if (allChannels.isEmpty()) {
                tvStatus.visibility = View.GONE
                setHeaderStatus(getString(R.string.status_failed), "#EF5350")
                showConnectionErrorDialog()
            } else {
                tvStatus.visibility = View.GONE
                // The status must be computed after every fetch above, because the counters are
                // filled during those fetches.
                updateConnectionStatus()
                showChannels(allChannels)
            }
        }
    }

    /* entry format: "ip" (เดิม) หรือ "ip|udp"/"ip|hls" */
    private fun entryIp(entry: String)   = entry.substringBefore("|").trim()
    /**
     * Examples: 'A|UDP ' gives ip 'A' and type 'udp'. 'A' alone gives type null, because
     * substringAfter returns the empty default. 'A|rtp' also gives null.
     */
    private fun entryType(entry: String) = entry.substringAfter("|", "").trim().lowercase().takeIf { it == "udp" || it == "hls" }

    /**
     * ดึงช่องจาก encoder ตามประเภทที่ระบุ (HLS=/channel_list.m3u8, UDP=/udp_channel_list)
     * ไม่พึ่ง encoderType ของตัวเอง → เรียกทั้งสองชนิดพร้อมกันได้ (ใส่ IP เดียวกันทั้ง HLS และ UDP ก็ได้)
     */
    private fun encoderUrl(encoderIp: String, type: String): String {
        val p = port.ifEmpty { ConnectionActivity.DEFAULT_PORT }
        // The port falls back to DEFAULT_PORT when it is empty, as in onCreate and saveEncoder.
        return if (type == "udp") "http://$encoderIp:$p/udp_channel_list"
               else               "http://$encoderIp:$p/channel_list.m3u8"
    }

    /**
     * Tracking stays on, so each call counts as one network or local source.
     */
    private suspend fun fetchEncoder(encoderIp: String, type: String): List<Channel> =
        fetchAndParse(encoderUrl(encoderIp, type), if (type == "udp") ChannelType.UDP else ChannelType.HLS)

    private fun showConnectionErrorDialog() {
        // The dialog cannot be cancelled; the only way out is OK, which finishes the activity.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.connection_error_title))
            .setMessage(getString(R.string.connection_error_message))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.btn_ok)) { _, _ -> finish() }
            .show()
    }

    /**
     * ดึง+แปลงรายการช่อง พร้อมสะสมสถานะการเชื่อมต่อของแหล่งข้อมูล:
     *  - แหล่งในเครื่อง (PlaylistSource.isLocal) อ่านสำเร็จ → localSourceOk++
     *  - แหล่งนอกเครื่อง: total++ ; สำเร็จ → ok++ และเก็บความหน่วง
     *  - อ่าน/แปลงล้มเหลว → คืนรายการว่าง
     */
    private suspend fun fetchAndParse(
        url: String,
        type: ChannelType,
        track: Boolean = true      // false = นับสถานะ/ความหน่วงของแหล่งที่เรียกข้าง ๆ แทน (UDP คู่กับ HLS ของ IP เดียวกัน)
    ): List<Channel> {
        // This is decided before the read, so a local source is never counted in netSourceTotal.
        val isLocal = PlaylistSource.isLocal(url)
        // The latency covers the read and the parse together, since both run inside the
        // withContext block.
        val t0 = System.currentTimeMillis()
        // Reading and parsing run on the IO dispatcher, and the counters below are updated back on
        // the main dispatcher.
        val result: Result<List<Channel>> = withContext(Dispatchers.IO) {
            try {
                val text = fetchText(url)
                Result.success(when (type) {
                    ChannelType.HLS -> ChannelParser.parseM3U8(text, ip, port)
                    ChannelType.UDP -> ChannelParser.parseUdpList(text)
                })
            } catch (e: Exception) {
                // Any exception from the read or the parse becomes a failed Result, so one bad
                // source does not stop the others from loading.
                e.printStackTrace()
                Result.failure(e)
            }
        }

        // With track false the caller does the counting itself, as loadAllChannels does for
        // untyped encoder entries.
        if (track) {
            if (isLocal) {
                if (result.isSuccess) localSourceOk++
            } else {
                netSourceTotal++
                if (result.isSuccess) {
                    netSourceOk++
                    netLatencies += (System.currentTimeMillis() - t0)
                }
            }
        }
        // A failed source contributes an empty list. loadAllChannels reports an error only when
        // the merged result is empty.
        return result.getOrElse { emptyList() }
    }

    /** ตั้งข้อความ + จุดสถานะสีของ header */
    private fun setHeaderStatus(text: String, dotColor: String) {
        // The span covers only index 0, the dot, so the dot takes dotColor while the text keeps
        // the view's own colour.
        tvHeaderStatus.text = SpannableString("● $text").apply {
            setSpan(ForegroundColorSpan(Color.parseColor(dotColor)), 0, 1,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvHeaderStatus.visibility = View.VISIBLE
    }

    /**
     * อัปเดต header status label ตามคุณภาพการเชื่อมต่อ:
     *   - ไม่มีแหล่งนอกเครื่องที่ผ่าน (ไม่ต่อ IP / ใช้แค่ไฟล์ที่เลือก) → status_local_file (เขียว)
     *   - ค่าเฉลี่ยความหน่วงของ fetch แหล่งที่ผ่าน:
     *       ≤ 0.5s ดีมาก / ≤ 1.5s ดี / ≤ 4s ปานกลาง / > 4s ช้า
     *   - แหล่งล้มเหลวบางส่วน → แสดงจำนวนใน label เอง (จุดสีเหลือง)
     */
    private fun updateConnectionStatus() {
        if (netSourceOk == 0) {
            // ไม่มี IP เลย / ใช้แค่ไฟล์ — ก็ยัง "เชื่อมต่อไฟล์" สำเร็จเสมอ
            setHeaderStatus(getString(R.string.status_local_file), "#66BB6A")
            return
        }
        // Only successful network sources are averaged. For example, 300 ms and 900 ms give 600
        // ms, which falls in the good band.
        val avgMs = netLatencies.average()
        val (labelRes, dotColor) = when {
            avgMs <= 500   -> R.string.quality_excellent to "#66BB6A"   // เขียว
            avgMs <= 1500  -> R.string.quality_good      to "#9CCC65"   // เขียวอ่อน
            avgMs <= 4000  -> R.string.quality_fair      to "#FFCA28"   // เหลือง
            else           -> R.string.quality_slow      to "#FF7043"   // ส้ม
        }
        val quality = getString(labelRes)
        // The partial text is used when some network source failed. For example, with 2 of 3
        // passing, the string gets ok, total and quality, and the dot below turns yellow whatever
        // the quality.
        val text = if (netSourceOk < netSourceTotal) getString(R.string.status_connected_partial, netSourceOk, netSourceTotal, quality)
                   else                              getString(R.string.status_connected, quality)
        // สำเร็จทุกแหล่ง → สีตามคุณภาพ; มีบาง IP ล้มเหลว → สีเหลือง (ชี้ว่าไม่สมบูรณ์)
        setHeaderStatus(text, if (netSourceOk >= netSourceTotal) dotColor else "#FFCA28")
    }

    /**
     * PlaylistSource decides how both network and local sources are read. fetchAndParse calls this
     * on the IO dispatcher.
     */
    private fun fetchText(urlStr: String): String = PlaylistSource.readText(urlStr)

    // ─────────────────────────────────────────────────────────────────────
    // Show + category tabs
    // ─────────────────────────────────────────────────────────────────────

    /** category ที่ส่งมาทาง intent (onCreate / onNewIntent) รอใช้ตอนโหลดเสร็จ */
    private var pendingCategory: String? = null

    /** URL ช่องที่ต้องการ focus ทันทีหลัง load เสร็จ */
    private var pendingFocusUrl: String? = null

    /**
     * Tabs are built first because setupCategoryTabs may reset selectedCategory, which
     * applyCategoryFilter then uses.
     */
    private fun showChannels(channels: List<Channel>) {
        setupCategoryTabs(channels)
        applyCategoryFilter()
    }

    private fun setupCategoryTabs(channels: List<Channel>) {
        // Empty categories fall into the fallback name, which applyCategoryFilter also compares
        // against. LinkedHashSet keeps the first-seen order.
        val categories = channels.map { ch ->
            ch.category.ifEmpty { "ทั่วไป" }
        }.toCollection(LinkedHashSet())

        // Category tabs appear only with at least two distinct categories. With one, only the all
        // and favourites tabs exist, since a single category tab would show the same channels as
        // all.
        val tabCategories = linkedSetOf(TAB_ALL, favTabLabel) + if (categories.size <= 1) emptyList() else categories

        // A saved or intent category that is missing from this load drops back to TAB_ALL, and the
        // result is saved right away.
        if (selectedCategory !in tabCategories) selectedCategory = TAB_ALL
        saveLastCategory()

        categoryScroll.visibility = View.VISIBLE
        llCategoryTabs.removeAllViews()

        tabCategories.forEachIndexed { tabIndex, catId ->
            val tv = TextView(this).apply {
                text = tabDisplayLabel(catId)
                // The tag holds the category key, since the text shown may differ from it. The
                // click, focus and refresh code compare this tag with selectedCategory.
                tag  = catId
                textSize = 15f
                setTextColor(Color.WHITE)
                gravity  = android.view.Gravity.CENTER
                setPadding(dpToPx(18), dpToPx(8), dpToPx(18), dpToPx(8))
                background = tabBackground(tabColorFor(catId, tabIndex))
                isFocusable              = true
                // Not focusable in touch mode, so a tap selects the tab in one click instead of
                // first taking focus.
                isFocusableInTouchMode   = false
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.marginEnd = dpToPx(TAB_SPACING_DP) }
                // Sets the initial state without animation; only later focus changes animate.
                updateTabStyle(this, false, catId == selectedCategory, animate = false)
            }
            tv.setOnClickListener {
                selectedCategory = catId; saveLastCategory(); refreshAllTabStyles(); applyCategoryFilter()
            }
            // D-pad centre and Enter are handled on key down only, so the matching key up does not
            // click a second time.
            tv.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    tv.performClick(); true
                } else false
            }
            tv.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                updateTabStyle(tv, hasFocus, tv.tag == selectedCategory, animate = true)
                // Posted so the scroll uses the tab's laid-out position. It leaves the focused tab
                // 24 dp from the left edge.
                if (hasFocus) categoryScroll.post {
                    categoryScroll.smoothScrollTo(v.left - dpToPx(24), 0)
                }
            }
            llCategoryTabs.addView(tv)
        }
    }

    /** สี background ของแต่ละแท็บ — "ทั้งหมด" / "ชอบ" คงที่ ที่เหลือวนสีหลากจาก TAB_PALETTE */
    private fun tabColorFor(cat: String, index: Int): Int = Color.parseColor(when {
        // Category tab examples: index 2 takes TAB_PALETTE[0], index 13 takes [11], and index 14
        // wraps back to [0].
        cat == TAB_ALL    -> "#1976D2"
        cat == favTabLabel -> "#FF8F00"
        // tab หมวด: ใช้ index ตำแหน่ง (index>=2) เพราะสองอันแรกคือ TAB_ALL และ Favorites
        else -> TAB_PALETTE[(index - 2).coerceAtLeast(0) % TAB_PALETTE.size]
    })
    /**
     * Builds a new drawable per call, so tabs never share one drawable's state.
     */
    private fun tabBackground(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dpToPx(6).toFloat()
        setColor(color)
    }

    /**
     * Maps the two internal keys to localised labels, and shows category names from playlists as
     * they are.
     */
    private fun tabDisplayLabel(cat: String): String = when (cat) {
        TAB_ALL  -> getString(R.string.tab_all)
        "ทั่วไป" -> getString(R.string.tab_general)
        else     -> cat
    }

    private fun updateTabStyle(tv: TextView, focused: Boolean, selected: Boolean, animate: Boolean) {
        // Focus wins over selection, so a focused tab gets the larger scale. Tabs that are neither
        // focused nor selected are dimmed to 0.8 alpha.
        val targetScale = when {
            focused  -> TAB_SCALE_FOCUSED
            selected -> TAB_SCALE_SELECTED
            else     -> 1.0f
        }
        val targetAlpha = if (focused || selected) 1f else 0.8f
        tv.setTypeface(null, if (focused || selected) Typeface.BOLD else Typeface.NORMAL)
        if (animate) {
            tv.animate().scaleX(targetScale).scaleY(targetScale).alpha(targetAlpha)
                .translationZ(if (focused) 10f else 0f).setDuration(150).start()
        } else {
            tv.scaleX = targetScale; tv.scaleY = targetScale; tv.alpha = targetAlpha
            tv.translationZ = if (focused) 10f else 0f
        }
    }

    private fun refreshAllTabStyles() {
        for (i in 0 until llCategoryTabs.childCount) {
            // Every child of llCategoryTabs is a TextView created by setupCategoryTabs, so this
            // cast holds.
            val tv = llCategoryTabs.getChildAt(i) as TextView
            updateTabStyle(tv, tv.isFocused, tv.tag == selectedCategory, animate = true)
        }
    }

    private fun applyCategoryFilter(focusPosition: Int = -1) {
        // Filters always start from allChannels, never from the list on screen, so switching tabs
        // cannot stack filters.
        val filtered = when (selectedCategory) {
            TAB_ALL -> allChannels
            favTabLabel -> allChannels.filter { it.url in favoriteUrls }
            else    -> allChannels.filter { ch ->
                ch.category.ifEmpty { "ทั่วไป" } == selectedCategory
            }
        }
        currentList = filtered
        // A new adapter is created each time, and currentList is set in the same step so channelAt
        // maps positions to this same list.
        recyclerView.adapter = ChannelAdapter(filtered, numbersFor(filtered)) { channel -> openPlayer(channel) }
        tvFavEmpty.text = getString(R.string.fav_empty)
        // Search reuses this empty-state view with different text, so the text is reset here.
        tvFavEmpty.visibility = if (selectedCategory == favTabLabel && filtered.isEmpty()) View.VISIBLE else View.GONE
        // On an empty list, focus moves to the selected tab, and pendingFocusUrl and
        // pendingCategory are left as they are on this path.
        if (filtered.isEmpty()) { focusSelectedTab(); return }
        // focusPosition comes from toggleFavorite. Otherwise the pending URL from the intent is
        // used once and cleared together with pendingCategory; a URL not in the list gives
        // position 0.
        val target = if (focusPosition >= 0) focusPosition
        else {
            val focusUrl = pendingFocusUrl
            pendingFocusUrl = null
            pendingCategory = null
            focusUrl?.let { url ->
                filtered.indexOfFirst { url == it.url }.coerceAtLeast(0)
            } ?: 0
        }
        // Keeps the target in range. For example, removing the last of three favourites at
        // position 2 leaves two items, and focus goes to 1.
        val safe = target.coerceIn(0, filtered.size - 1)
        // Scrolls first, then posts again, because the view holder for a scrolled-to position
        // exists only after the next layout pass.
        recyclerView.post {
            recyclerView.scrollToPosition(safe)
            recyclerView.post { recyclerView.findViewHolderForAdapterPosition(safe)?.itemView?.requestFocus() }
        }
    }

    /** โฟกัสไปที่ Tab ที่เลือกอยู่ */
    private fun focusSelectedTab() {
        // Only the first tab with a matching tag gets focus, and the request is posted so it runs
        // after the current layout.
        for (i in 0 until llCategoryTabs.childCount) {
            val tv = llCategoryTabs.getChildAt(i)
            if (tv.tag == selectedCategory) {
                tv.post { tv.requestFocus() }
            break
            }
        }
    }

    /**
     * เลขช่องแสดงบน UI = ลำดับ (เริ่มที่ 1) ใน `allChannels`
     * → กรองหมวด/ค้นหา ไม่เปลี่ยนเลขช่องบน UI
     */
    private fun numbersFor(list: List<Channel>): List<Int> {
        // Numbers come from the first position of each URL in allChannels, starting at 1, and a
        // URL absent from allChannels gets 0. For example, channels at indexes 0 and 7 show 1 and
        // 8 even when they are the only two matching a filter.
        val pos = HashMap<String, Int>(allChannels.size)
        allChannels.forEachIndexed { i, ch -> if (ch.url !in pos) pos[ch.url] = i + 1 }
        return list.map { pos[it.url] ?: 0 }
    }

    /** บันทึกหมวดล่าสุดเพื่อเลือกแท็บนี้อัตโนมัติเมื่อเปิดแอปอีกครั้ง */
    private fun saveLastCategory() {
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so later reads in this process see the new value.
        getSharedPreferences("encoder_prefs", MODE_PRIVATE).edit()
            .putString(KEY_LAST_CATEGORY, selectedCategory).apply()
    }

    // ─────────────────────────────────────────────────────────────────────
    // Search — ค้นหาช่องจากทุกช่อง
    // ─────────────────────────────────────────────────────────────────────
    private fun setupSearch() {
        val btnSearch = findViewById<LinearLayout>(R.id.btnSearch)
        searchBar     = findViewById(R.id.searchBar)
        etSearch      = findViewById(R.id.etSearch)
        tvSearchCount = findViewById(R.id.tvSearchCount)
        val btnClose  = findViewById<TextView>(R.id.btnSearchClose)

        btnSearch.setOnClickListener { openSearch() }
        btnSearch.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.1f else 1f).scaleY(if (hasFocus) 1.1f else 1f).setDuration(150).start()
        }
        btnClose.setOnClickListener  { closeSearch() }

        // The watcher acts only while searchMode is true, so text changes outside search do not
        // replace the grid.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (searchMode) applySearchFilter(s?.toString() ?: "")
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Any editor action hides the keyboard and moves focus to the first result, posted so the
        // adapter set by the last filter has laid out.
        etSearch.setOnEditorActionListener { _, _, _ ->
            hideKeyboard()
            recyclerView.post {
                recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
            true
        }
    }

    private fun openSearch() {
        searchMode = true
        searchBar.visibility       = View.VISIBLE
        // The tab row is hidden during search because results ignore the selected category.
        categoryScroll.visibility = View.GONE
        etSearch.setText("") // applySearchFilter จะถูกเรียกอัตโนมัติจาก afterTextChanged
        applySearchFilter("")
        etSearch.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun closeSearch() {
        searchMode = false
        hideKeyboard()
        searchBar.visibility          = View.GONE
        tvSearchCount.text            = ""
        categoryScroll.visibility = View.VISIBLE
        // กลับไป filter ตาม tab ที่เลือกอยู่ (ไม่ reset)
        applyCategoryFilter()
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(etSearch.windowToken, 0)
    }

    private fun applySearchFilter(query: String) {
        // Names match case-insensitively, and channel numbers match by prefix. Because allChannels
        // is deduped by URL, index + 1 equals the number numbersFor shows, so typing 1 matches
        // channels 1, 10–19, 100 and so on.
        val q = query.trim()
        // ค้นหาจากชื่อช่อง หรือเลขช่อง ในช่องทั้งหมด
        val filtered = if (q.isEmpty()) allChannels
            else allChannels.filterIndexed { index, channel ->
                channel.name.contains(q, ignoreCase = true) || (index + 1).toString().startsWith(q)
            }
        // currentList follows the results, so long-press favourites also work on search results.
        currentList = filtered
        recyclerView.adapter = ChannelAdapter(filtered, numbersFor(filtered)) { channel -> openPlayer(channel) }
        tvSearchCount.text = getString(R.string.search_count, filtered.size)
        tvFavEmpty.text = getString(R.string.search_no_result)
        tvFavEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
    }

    // ─────────────────────────────────────────────────────────────────────
    // Open player — หาตำแหน่งใน allChannels แล้ว launch
    // ─────────────────────────────────────────────────────────────────────
    private val GRID_COLUMNS = 6
    private val GRID_SPACING_DP = 14
    private val TAB_SPACING_DP = 14
    /**
     * Focused tabs scale above selected ones, so D-pad focus stays visible even on the selected
     * tab.
     */
    private val TAB_SCALE_FOCUSED = 1.30f
    private val TAB_SCALE_SELECTED = 1.20f
    private val TAB_PALETTE = listOf(
        "#006400", "#191970", "#E91E8C", "#607D8B", "#A020F0", "#FF0000",
        "#43A047", "#00838F", "#EF6C00", "#A52A2A", "#616161", "#0000FF"
    )

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 14 dp at density
     * 1.75 is 24.5, which becomes 25 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Splits spacing between neighbouring columns so one column's right offset plus the next
     * column's left offset equals spacing, up to integer rounding. With spacing 28 and 6 columns:
     * column 0 gets left 0 and right 24, column 1 gets left 4 and right 19, and column 5 gets left
     * 23 and right 0.
     */
    private class GridSpacingDecoration(
        private val spanCount: Int,
        private val spacing: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // A view being removed may have no adapter position, and then it gets no offsets.
            if (position == RecyclerView.NO_POSITION) return

            val column = position % spanCount
            outRect.left = spacing * column / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // The first row gets no top gap. Every other row gets half a gap on top, and every row
            // gets half a gap below, so rows end up spacing apart.
            outRect.top = if (position < spanCount) 0 else spacing / 2
            outRect.bottom = spacing / 2
        }
    }

    /* ── Favorite helpers ── */
    private fun channelAt(view: View): Channel? =
        recyclerView.getChildAdapterPosition(view).takeIf { it != RecyclerView.NO_POSITION }
            ?.let { currentList.getOrNull(it) }

    private fun toggleFavorite(channel: Channel, itemView: View) {
        // Favourites are keyed by URL, so the same URL from two sources counts as one favourite.
        val wasFavorite = channel.url in favoriteUrls
        if (wasFavorite) favoriteUrls -= channel.url else favoriteUrls += channel.url
        getSharedPreferences("encoder_prefs", MODE_PRIVATE).edit()
            .putStringSet(KEY_FAVORITES, HashSet(favoriteUrls)).apply()
        Toast.makeText(this, getString(if (wasFavorite) R.string.fav_removed else R.string.fav_added), Toast.LENGTH_SHORT).show()
        // Removing a favourite while the favourites tab is shown rebuilds the list and keeps focus
        // at the same position. Every other case only redraws this item's badge.
        if (selectedCategory == favTabLabel && wasFavorite) {
            val pos = recyclerView.getChildAdapterPosition(itemView)
            applyCategoryFilter(if (pos != RecyclerView.NO_POSITION) pos else 0)
        } else {
            updateFavBadge(itemView, channel)
        }
    }

    private fun updateFavBadge(view: View, channel: Channel?) {
        // Setting null clears any badge left on a recycled view.
        view.foreground = if (channel != null && channel.url in favoriteUrls)
            ContextCompat.getDrawable(this, R.drawable.fg_favorite_badge) else null
    }

    private fun openPlayer(channel: Channel) {
        // หาตำแหน่งจริงใน allChannels
        val originalIndex = allChannels.indexOf(channel)
        val isLive = when {
            channel.type == ChannelType.HLS -> true
            else -> channel.url.startsWith("rtsp://") || channel.url.startsWith("udp://")
        }
        // Must be assigned before startActivity so the index sent points into this same list.
        ChannelRepository.channels = allChannels

        startActivity(
            Intent(this, PlayerActivity::class.java).apply {
                putExtra("extra_channel_index", originalIndex)
                putExtra("extra_is_live", isLive)
                // Passes the current tab key, which is the TAB_ALL label, the favourites label or
                // a category name.
                putExtra("extra_side_category", selectedCategory)
            }
        )
    }

    // ─────────────────────────────────────────────────────────────────────
    // Key handling — D-Pad / MENU / ⭐
    // ─────────────────────────────────────────────────────────────────────
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Centre and Enter click the focused grid item. If nothing in the grid has focus, the
            // key goes to super.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                recyclerView.focusedChild?.let { it.performClick(); return true }
            }
            // The menu, bookmark and red programme keys toggle the favourite of the focused
            // channel.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BOOKMARK, KeyEvent.KEYCODE_PROG_RED -> {
                val focused = recyclerView.focusedChild
                val ch = focused?.let { channelAt(it) }
                if (focused != null && ch != null) { toggleFavorite(ch, focused); return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // ─────────────────────────────────────────────────────────────────────
    // Settings
    // ─────────────────────────────────────────────────────────────────────
    private fun showIpSettingsDialog() {
        val prefs = getSharedPreferences("encoder_prefs", MODE_PRIVATE)
        // Only saved_ip and saved_playlist_url are read, to build the masked hints. The fields
        // start empty, so an empty submit falls back to the saved value.
        val ip1 = prefs.getString("saved_ip", "") ?: ""
        val urlSaved = prefs.getString("saved_playlist_url", "") ?: ""

        // ── ช่อง Playlist URL ──
        val etUrl = EditText(this).apply {
            // The hint shows a masked form of the saved value, never the value itself.
            hint = if (urlSaved.isNotEmpty()) maskUrl(urlSaved) else "http://..."
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            maxLines = 1
        }
        // ── ช่อง Encoder IP ──
        val etIp1 = EditText(this).apply {
            hint = if (ip1.isNotEmpty()) maskIp(ip1) else "192.168.x.x"
            inputType = InputType.TYPE_CLASS_TEXT
        }

        // ── เลือกไฟล์ Playlist ──
        val btnPickFile = Button(this).apply {
            text = getString(R.string.btn_choose_file)
            isAllCaps = false; textSize = 14f; setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.bg_btn_pick_file)
            stateListAnimator = null; minHeight = 0; minimumHeight = 0
            setPadding(28, 10, 28, 10)
            isFocusable = true
            setOnFocusChangeListener { v, hasFocus -> v.animate().scaleX(if (hasFocus) 1.08f else 1f).scaleY(if (hasFocus) 1.08f else 1f).setDuration(120).start() }
            // The picker handler writes the chosen file's address into etUrl, which the M3U button
            // then saves.
            setOnClickListener { playlistPicker.pick(FileUrlSelectedHandler(etUrl)) }
        }

        // ── แถว URL + ปุ่มเลือกไฟล์ ──
        val rowUrl = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(etUrl, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnPickFile, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.marginStart = 16 })
        }

        // ── เลย์เอาต์รวม ──
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 8)
            addView(TextView(context).apply { text = getString(R.string.label_playlist_url) })
            addView(rowUrl)
            addView(TextView(context).apply { text = getString(R.string.label_ip_encoder2); setPadding(0, 16, 0, 0) })
            addView(etIp1)
        }

        // Uses create() rather than show() so the button row can be added to the layout before the
        // dialog appears.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.title_settings))
            .setView(layout)
            .create()

        // 4 ปุ่มหลัก: one style, differing only in label, colour and action.
        val btnCancel = dialogButton(getString(R.string.btn_cancel),     "#4A4A4A", DismissDialogAction(dialog))
        // Each connect button closes the dialog and reloads all sources only when its save
        // succeeds. On failure the field shows its error and the dialog stays open.
        val btnUdp = dialogButton(getString(R.string.btn_connect_udp), "#E65100") {          // ส้ม — บันทึก UDP
            if (saveEncoder(etIp1, "udp", prefs)) { dialog.dismiss(); loadAllChannels() }
        }
        val btnHls = dialogButton(getString(R.string.btn_connect_hls), "#2A1FC9") {          // น้ำเงิน — บันทึก HLS
            if (saveEncoder(etIp1, "hls", prefs)) { dialog.dismiss(); loadAllChannels() }
        }
        val btnPlaylist = dialogButton(getString(R.string.btn_connect_m3u), "#F9A825") {          // เหลือง — ลิงก์/ไฟล์
            if (savePlaylist(etUrl, prefs)) { dialog.dismiss(); loadAllChannels() }
        }

        // แถวเดียว: ยกเลิก | UDP | HLS | ลิงก์/ไฟล์ — กว้างเท่ากัน (weight เท่ากัน)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Four zero-width buttons of weight 1 share the row equally.
            weightSum = 4f
            setPadding(0, dpToPx(16), 0, 0)
        }
        listOf(btnCancel, btnUdp, btnHls, btnPlaylist).forEachIndexed { i, b ->
            row.addView(b, LinearLayout.LayoutParams(0, dpToPx(42), 1f).also {
                it.marginStart = if (i == 0) 0 else dpToPx(6)
            })
        }
        layout.addView(row)
        dialog.show()
        // โฟกัสที่ปุ่ม "ลิงก์/ไฟล์" (ปุ่มสุดท้าย) — ไม่โฟกัสช่องกรอก
        btnPlaylist.requestFocus()
    }

    /** ปุ่มในไดอะล็อก — บรรทัดเดียว ตัดท้ายถ้ายาว, focus/pressed มีกรอบขาว 2dp */
    private fun dialogButton(label: String, colorHex: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label; isAllCaps = false; textSize = 13f; setTextColor(Color.WHITE)
        // Minimum sizes are cleared so all four buttons fit in one row at a height of 42 dp.
        stateListAnimator = null; minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
        setPadding(dpToPx(6), 0, dpToPx(6), 0); gravity = android.view.Gravity.CENTER
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        background = buttonStates(Color.parseColor(colorHex))   // base + focus border ขาว 2dp
        isFocusable = true
        setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.08f else 1f).scaleY(if (hasFocus) 1.08f else 1f).setDuration(120).start()
        }
        setOnClickListener { onClick() }
    }

    /** พื้นสี base; focus/pressed → กรอบหนาสีขาว, นอกนั้น → ไม่มีกรอบ */
    private fun buttonShape(color: Int, bordered: Boolean) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; cornerRadius = dpToPx(6).toFloat()
        setColor(color)
        if (bordered) setStroke(dpToPx(2), Color.WHITE)
    }
    /**
     * States are matched in order, and the empty state set comes last, so it applies only when the
     * button is neither focused nor pressed.
     */
    private fun buttonStates(color: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), buttonShape(color, bordered = true))
        addState(intArrayOf(android.R.attr.state_pressed), buttonShape(color, bordered = true))
        addState(intArrayOf(), buttonShape(color, bordered = false))
    }

    /**
     * บันทึก Encoder IP หลายเครื่อง (hls/udp) — รองรับหลาย IP คั่น , หรือ space
     * เก็บแต่ละ IP เป็น "ip|type" ใน extra (ไม่ set เป็น primary → แสดงกี่เครื่องก็ได้)
     * + กำหนด primary เฉพาะตอนยังไม่มี IP เลย
     */
    private fun saveEncoder(etIp: EditText, type: String, prefs: SharedPreferences): Boolean {
        // Splits on commas and spaces, so 'A, B' gives 'A', '' and 'B', and the empty piece is
        // then dropped.
        val ips = etIp.text.toString().trim().split(",", " ")
            .map { it.trim() }.filter { it.isNotEmpty() }
        // With no IP typed, only the encoder type changes, and only if a primary IP is already
        // saved. Nothing is added to the extra list.
        if (ips.isEmpty()) {
            // ไม่กรอก IP → ใช้ IP ที่บันทึกไว้ ; ไม่มี IP ที่บันทึกไว้ → error
            val saved = prefs.getString("saved_ip", "") ?: ""
            if (saved.isEmpty()) { etIp.error = getString(R.string.err_ip_required); return false }
            encoderType = type
            prefs.edit().putString("encoder_type", type).apply()   // ครั้งต่อไปจะรู้ว่ากดอะไร
            return true
        }
        // Entries are stored as 'ip|type', so the same IP with the other type is a new entry,
        // letting one host load as both HLS and UDP.
        ips.forEach { extraEncoderIps.add("$it|$type") }
        // ยังไม่มี IP หลัก → ใช้ IP แรกเป็น primary และบันทึกเป็น config เริ่มต้น
        if (ip.isEmpty()) {
            // Set only when no primary exists; an existing primary and its type are left
            // unchanged.
            ip = ips.first(); port = ConnectionActivity.DEFAULT_PORT; encoderType = type
            prefs.edit().putString("saved_ip", ip).putString("encoder_type", type).apply()
        }
        // Persists both extra lists after the in-memory sets change.
        saveExtraSources(prefs)
        return true
    }

    /** บันทึก Playlist URL ลง extra + ตั้งเป็น primary ถ้ายังไม่มี */
    private fun savePlaylist(etUrl: EditText, prefs: SharedPreferences): Boolean {
        val url = etUrl.text.toString().trim()
        // An empty field succeeds only when a URL was saved before, and then nothing changes.
        if (url.isEmpty()) {
            val saved = prefs.getString("saved_playlist_url", "") ?: ""
            if (saved.isEmpty()) { etUrl.error = getString(R.string.err_url_required); return false }
            return true
        }
        // PlaylistSource.isSupported decides which addresses are accepted. A rejected one shows
        // the error and keeps the dialog open.
        if (!PlaylistSource.isSupported(url)) { etUrl.error = getString(R.string.err_url_http); return false }
        // ลิงก์ใหม่ → เพิ่มท้าย extraPlaylistUrls
        extraPlaylistUrls.add(url)
        // A URL equal to playlistUrl is still stored in the extra set, and loadAllChannels skips
        // that duplicate when fetching.
        if (playlistUrl.isEmpty()) {
            playlistUrl = url
            prefs.edit().putString("saved_playlist_url", url).apply()
        }
        saveExtraSources(prefs)
        return true
    }

    /** เซฟรายการ extra ทั้งสองแบบ (LinkedHashSet = ลำดับการใส่: เก่าบน ใหม่ล่าง) */
    private fun saveExtraSources(prefs: SharedPreferences) {
        // The separators must match the splits in onCreate: ',' for encoder entries and '|||' for
        // playlist URLs.
        prefs.edit()
            .putString("extra_encoder_ips",  extraEncoderIps.joinToString(","))
            .putString("extra_playlist_urls", extraPlaylistUrls.joinToString("|||"))
            .apply()
    }

    private fun maskIp(ip: String): String {
        // Only a four-part dotted address keeps its first part; anything else is fully masked.
        val parts = ip.split(".")
        return if (parts.size == 4) "${parts[0]}.xxx.x.xxx" else "xxx.xxx.xxx.xxx"
    }

    /**
     * Keeps only the protocol, and a string java.net.URL cannot parse gets the fully masked
     * default.
     */
    private fun maskUrl(url: String): String = runCatching {
        val u = URL(url)
        "${u.protocol}://xxx.xxx/xxx"
    }.getOrDefault("xxx://xxx.xxx/xxx")

    // ─────────────────────────────────────────────────────────────────────
    // Loading state
    // ─────────────────────────────────────────────────────────────────────
    private fun showLoading(loading: Boolean) {
        // Hides the grid while loading, and also hides the empty-state view so an earlier message
        // does not show during the load.
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        recyclerView.visibility       = if (loading) View.GONE   else View.VISIBLE
        if (loading) {
            tvFavEmpty.visibility = View.GONE
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Menu
    // ─────────────────────────────────────────────────────────────────────
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_channel_list, menu)
        // The action view may be absent or not a TextView, and then the as? cast skips the
        // styling.
        val item = menu.findItem(R.id.action_license_status)
        (item?.actionView as? TextView)?.apply {
            text = getLicenseStatus()
            textSize = 13f
            setTextColor(Color.parseColor("#FFD740"))
            setPadding(0, 0, 24, 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        return true
    }

    /**
     * Returns an empty string when either the key or the expiry is missing. An expiry starting
     * with the prefix tested below gets a fixed label instead of the formatted date.
     */
    private fun getLicenseStatus(): String {
        val licensePrefs = getSharedPreferences("license_prefs", MODE_PRIVATE)
        val key    = licensePrefs.getString("license_key", "") ?: ""
        val expire = licensePrefs.getString("expire_date", "") ?: ""
        if (key.isEmpty() || expire.isEmpty()) return ""
        return if (expire.startsWith("2099")) "♾️ ไม่มีวันหมดอายุ"
               else                          getString(R.string.license_expire, expire)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        setIntent(intent)
        // An intent without a category changes nothing beyond the stored intent.
        val category = intent.getStringExtra(EXTRA_CATEGORY)?.takeIf { it.isNotEmpty() }
            ?: return
        pendingFocusUrl = intent.getStringExtra(EXTRA_FOCUS_URL)?.takeIf { it.isNotEmpty() }
        // If channels are not loaded yet, the category waits in pendingCategory for the next
        // load, and becomes the selected one that a load already running shows.
        if (allChannels.isEmpty()) { pendingCategory = category; selectedCategory = category; return }
        // Leaving search first restores the tab row before the new category is shown.
        if (searchMode) closeSearch()
        selectedCategory = category
        saveLastCategory()
        refreshAllTabStyles()
        applyCategoryFilter()
    }

    override fun onBackPressed() {
        // Back closes search first. Otherwise finishAffinity finishes this activity and the
        // activities below it in the task that share its affinity.
        if (searchMode) { closeSearch(); return }
        finishAffinity()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running load so it cannot update views after destruction.
        scope.cancel()
    }
}
