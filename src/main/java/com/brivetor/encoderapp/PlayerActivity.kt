/*
 * Full-screen channel player: it takes the channel list from ChannelRepository and plays one entry
 * through a LibVLC MediaPlayer drawn into a VLCVideoLayout. The user changes channel with remote
 * keys, typed digits, swipes, touch buttons or a side panel grouped by category. Every channel
 * change goes through playChannel, which saves the index, refreshes the banners and the side-panel
 * highlight, and swaps the player's media. Background threads load XMLTV guide data into a
 * concurrent map that the banner reads, and a main-thread Handler checks trial and license state
 * every 30 seconds, returning to MainActivity once it has expired. onCreate must run bindViews,
 * readIntent, setupLibVlc and setupSidePanel before the first playChannel, and onDestroy clears
 * every Handler before releasing the player.
 */
package com.brivetor.encoderapp

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class PlayerActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys for callers. readIntent reads the start index and the live flag, and
         * setupSidePanel reads the name of the category the panel opens on.
         */
        const val EXTRA_URL = "extra_url"
        const val EXTRA_CHANNEL_NAME = "extra_channel_name"
        const val EXTRA_CHANNEL_INDEX = "extra_channel_index"
        const val EXTRA_CHANNEL_LIST = "extra_channel_list"
        const val EXTRA_IS_LIVE = "extra_is_live"
        const val EXTRA_SIDE_CATEGORY = "extra_side_category"
        
        /**
         * Period in milliseconds at which seekRunnable refreshes the seek bar and time labels for
         * non-live media.
         */
        private const val SEEK_UPDATE_INTERVAL = 500L
        private const val SIDE_HIDE_DELAY = 10_000L
        /**
         * The first license check runs 30 s after onCreate and then every 30 s until an expiry is
         * found.
         */
        private const val LICENSE_CHECK_INTERVAL = 30_000L
        /**
         * Label of the category that lists every channel. applySideCategoryFilter matches it by
         * value, so it must stay distinct from any real channel category.
         */
        private const val CAT_ALL = "ทั้งหมด"
    }

    private lateinit var libVlc: LibVLC
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var topBar: View
    private lateinit var tvChannelName: TextView
    private lateinit var tvChannelInput: TextView
    
    private lateinit var epgBar: FrameLayout
    private lateinit var tvEpgChannelNum: TextView
    private lateinit var tvEpgChannelName: TextView
    private lateinit var tvEpgProgramName: TextView
    private lateinit var tvEpgTime: TextView
    private lateinit var tvEpgClock: TextView
    private lateinit var tvEpgDate: TextView
    private val epgHideHandler = Handler(Looper.getMainLooper())

    private lateinit var sidePanel: View
    private lateinit var rvSideChannels: RecyclerView
    private lateinit var tvSideHeader: TextView
    private lateinit var btnCategoryLeft: View
    private lateinit var btnCategoryRight: View
    private lateinit var touchControlsRight: View
    private lateinit var btnTouchChannelUp: View
    private lateinit var btnTouchChannelDown: View
    private lateinit var btnTouchBack: View
    private lateinit var gestureDetector: android.view.GestureDetector
    private lateinit var sideAdapter: SideChannelAdapter
    /**
     * Ordered category names shown in the side panel. The first entry is always CAT_ALL, and the
     * list is rebuilt by buildSideCategories.
     */
    private var sidePanelCategories: List<String> = listOf(CAT_ALL)
    /**
     * Index into sidePanelCategories. Readers use getOrNull with a CAT_ALL fallback, so an
     * out-of-range value shows all channels.
     */
    private var sideCategoryIndex = 0
    /**
     * Channels shown in the side panel for the current category. Positions in this list are the
     * adapter positions used for highlighting and focus.
     */
    private var sideDisplayedChannels: List<Channel> = emptyList()
    private var favoriteUrls: Set<String> = emptySet()
    /**
     * Lazy because getString needs the activity's resources, which are not ready while fields are
     * initialised before onCreate.
     */
    private val favCategoryLabel by lazy { getString(R.string.tab_favorites) }
    private var channels = listOf<Channel>()
    /**
     * Index into channels of the entry now playing. Only playChannel changes it, and only after a
     * bounds check.
     */
    private var currentIndex = 0
    private var isLive = true
    private var sidePanelVisible = false
    
    /**
     * Written by the XMLTV parser on a background thread and read on the main thread by
     * showEpgBar, hence the concurrent map. Keys are the programme's channel attribute, and values
     * are (title, "HH:mm - HH:mm").
     */
    private val epgData = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>() // channelName -> (program, time)
    
    data class EpgInfo(
        val currentTitle: String,
        val currentStart: String,
        val currentEnd: String,
        val next1: String = "",
        val next2: String = "",
        val next3: String = ""
    )

    /**
     * Starts in stretch mode. Flipped by toggleAspect and read by applyAspect.
     */
    private var isStretched = true
    /**
     * Digits typed on the remote, gathered until numberRunnable commits them after 1.5 s without a
     * new digit.
     */
    private var numberBuffer = ""

    private val numberHandler = Handler(Looper.getMainLooper())
    private val numberRunnable = Runnable { commitNumberInput() }
    /**
     * Shared by the top-bar auto-hide and the side-panel timers. removeCallbacksAndMessages(null)
     * on it cancels both kinds at once.
     */
    private val hideHandler = Handler(Looper.getMainLooper())

    private lateinit var btnPlayPause: ImageButton
    private lateinit var seekBar: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvDuration: TextView
    private lateinit var bottomBar: View
    private val updateHandler = Handler(Looper.getMainLooper())

    private val licenseHandler = Handler(Looper.getMainLooper())

    private var multicastLock: android.net.wifi.WifiManager.MulticastLock? = null

    /**
     * The order matters: playChannel needs the player from setupLibVlc and the adapter from
     * setupSidePanel. Without setupSidePanel first, highlightCurrentInSidePanel would touch an
     * uninitialised sideAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.activity_player)
        supportActionBar?.hide()
        bindViews()
        // When there are no channels, readIntent has already finished the activity. The player is
        // then never created, which is why onStop and onDestroy check isInitialized.
        if (!readIntent()) return
        setupLibVlc()
        setupSidePanel()
        setupBottomBar()
        setupGesture()
        playChannel(currentIndex)
        startLicenseChecker()
    }

    /**
     * Looks up every view and wires click listeners. It also starts the clock and the XMLTV fetch,
     * so both run even when readIntent later finishes the activity; onDestroy still clears the
     * clock Handler.
     */
    private fun bindViews() {
        videoLayout = findViewById(R.id.videoLayout)
        progressBar = findViewById(R.id.progressBarPlayer)
        tvStatus = findViewById(R.id.tvPlayerStatus)
        topBar = findViewById(R.id.topBar)
        tvChannelName = findViewById(R.id.tvPlayerChannelName)
        tvChannelInput = findViewById(R.id.tvChannelInput)
        
        epgBar = findViewById(R.id.epgBar)
        tvEpgChannelNum = findViewById(R.id.tvEpgChannelNum)
        tvEpgChannelName = findViewById(R.id.tvEpgChannelName)
        tvEpgProgramName = findViewById(R.id.tvEpgProgramName)
        tvEpgTime = findViewById(R.id.tvEpgTime)
        tvEpgClock = findViewById(R.id.tvEpgClock)
        tvEpgDate = findViewById(R.id.tvEpgDate)

        // The clock ticks every second from now until onDestroy removes its callbacks.
        startClock()
        fetchEpgData()

        sidePanel = findViewById(R.id.sidePanel)
        rvSideChannels = findViewById(R.id.rvSideChannels)
        tvSideHeader = findViewById(R.id.tvSideHeader)
        btnCategoryLeft = findViewById(R.id.btnCategoryLeft)
        btnCategoryRight = findViewById(R.id.btnCategoryRight)
        touchControlsRight = findViewById(R.id.touchControlsRight)
        btnTouchChannelUp = findViewById(R.id.btnTouchChannelUp)
        btnTouchChannelDown = findViewById(R.id.btnTouchChannelDown)
        btnTouchBack = findViewById(R.id.btnTouchBack)
        bottomBar = findViewById(R.id.bottomBar)
        // Hide category arrows + touch controls on non-touch devices (e.g. TV)
        if (!isTouchDevice()) {
            btnCategoryLeft.visibility = View.GONE
            btnCategoryRight.visibility = View.GONE
            touchControlsRight.visibility = View.GONE
            btnTouchBack.visibility = View.GONE
        }
        btnCategoryLeft.setOnClickListener { switchSideCategory(-1) }
        btnCategoryRight.setOnClickListener { switchSideCategory(1) }
        // Up plays the next index and down the previous one. playChannel ignores indices outside
        // the list, so nothing happens past either end.
        btnTouchChannelUp.setOnClickListener { playChannel(currentIndex + 1) }
        btnTouchChannelDown.setOnClickListener { playChannel(currentIndex - 1) }
        btnTouchBack.setOnClickListener { goToChannelList() }

        btnPlayPause = findViewById(R.id.btnPlayPause)
        seekBar = findViewById(R.id.seekBarPlayer)
        tvCurrentTime = findViewById(R.id.tvCurrentTime)
        tvDuration = findViewById(R.id.tvDuration)
    }

    /**
     * Returns true when there is something to play. The channel list itself comes from the
     * ChannelRepository singleton, not from the intent.
     */
    private fun readIntent(): Boolean {
        currentIndex = intent.getIntExtra(EXTRA_CHANNEL_INDEX, 0)
        isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, true)
        channels = ChannelRepository.channels
        if (channels.isEmpty()) {
            // An empty repository means the list was lost, so MainActivity is started in a fresh
            // task that replaces this one.
            val intent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK }
            startActivity(intent); finish(); return false
        }
        return true
    }

    /**
     * Builds the LibVLC engine with global options and one MediaPlayer reused for every channel.
     * The per-media options added in playChannel are applied on top of these.
     */
    private fun setupLibVlc() {
        val options = arrayListOf("--network-caching=1500", "--live-caching=1500", "--clock-jitter=0", "--clock-synchro=0", "--rtsp-tcp", "--http-reconnect", "--no-drop-late-frames", "--no-skip-frames")
        libVlc = LibVLC(this, options)
        mediaPlayer = MediaPlayer(libVlc)
        // Each UI change in the event listener is wrapped in runOnUiThread before touching views.
        mediaPlayer.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Opening -> runOnUiThread { progressBar.visibility = View.VISIBLE; tvStatus.text = getString(R.string.player_connecting); tvStatus.visibility = View.VISIBLE }
                MediaPlayer.Event.EncounteredError -> runOnUiThread { progressBar.visibility = View.GONE; tvStatus.text = getString(R.string.player_error); tvStatus.visibility = View.VISIBLE; Toast.makeText(this@PlayerActivity, getString(R.string.player_cannot_play), Toast.LENGTH_SHORT).show() }
                // A live stream that ends is restarted with the same media, while on-demand media
                // stays stopped at its end.
                MediaPlayer.Event.EndReached -> runOnUiThread { if (isLive) mediaPlayer.play() }
                // The seek updater only runs for non-live media. For live streams the bottom bar
                // stays hidden and nothing is polled.
                MediaPlayer.Event.Playing -> runOnUiThread { progressBar.visibility = View.GONE; tvStatus.visibility = View.GONE; btnPlayPause.setImageResource(android.R.drawable.ic_media_pause); if (!isLive) startSeekBarUpdater() }
                MediaPlayer.Event.Paused -> runOnUiThread { btnPlayPause.setImageResource(android.R.drawable.ic_media_play); stopSeekBarUpdater() }
                // Vout fires when a video output appears. Posting waits for the layout pass before
                // sizing the video.
                MediaPlayer.Event.Vout -> runOnUiThread { videoLayout.post { applyAspect() } }
            }
        }
    }

    private fun showEpgBar(channel: Channel) {
        val c = Calendar.getInstance()
        val currentTime = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        
        // Show basic info immediately
        tvEpgChannelName.text = channel.name
        tvEpgTime.text = currentTime
        epgBar.visibility = View.VISIBLE
        
        // Auto-hide EPG after 5 seconds
        epgHideHandler.postDelayed({ epgBar.visibility = View.GONE }, 5000)
        
        // Fetch EPG in background
        fetchEpg(channel)
    }

    private fun fetchEpg(channel: Channel) {
        val prefs = getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
        val ip = prefs.getString("saved_ip", "") ?: ""
        val port = ConnectionActivity.DEFAULT_PORT // EPG is on the encoders' HTTP port
        if (ip.isEmpty()) return
        
        Thread {
            try {
                val epgUrl = "http://$ip:$port/epg"
                val url = java.net.URL(epgUrl)
                val json = url.readBytes().toString(Charsets.UTF_8)
                val epgMap = parseSimpleEpg(json)
                val epgInfo = epgMap[channel.name] ?: epgMap[channel.name.trim()] ?: return@Thread
                runOnUiThread {
                    if (epgBar.visibility == View.VISIBLE) {
                        tvEpgTime.text = "${epgInfo.currentStart} - ${epgInfo.currentEnd}"
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    /** Channel name -> current program and up to three following programs ("start - title"). */
    private fun parseSimpleEpg(json: String): Map<String, EpgInfo> {
        val result = mutableMapOf<String, EpgInfo>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val name = obj.optString("channel", "")
                val current = obj.optJSONObject("current") ?: continue
                val next = obj.optJSONArray("next")
                result[name] = EpgInfo(
                    currentTitle = current.optString("title", ""),
                    currentStart = current.optString("start", ""),
                    currentEnd = current.optString("end", ""),
                    next1 = next?.optJSONObject(0)?.let { "${it.optString("start")} - ${it.optString("title")}" } ?: "",
                    next2 = next?.optJSONObject(1)?.let { "${it.optString("start")} - ${it.optString("title")}" } ?: "",
                    next3 = next?.optJSONObject(2)?.let { "${it.optString("start")} - ${it.optString("title")}" } ?: "",
                )
            }
        } catch (_: Exception) {}
        return result
    }

    private fun saveLastChannel(index: Int) {
        val prefs = getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("last_channel_index", index).apply()
    }

    /**
     * The single entry point for changing channel, used by keys, swipes, touch buttons, digit
     * entry and the side panel. The banner is handled first; showEpgBar(Int) makes its own bounds
     * check, so an index past either end shows and changes nothing.
     */
    private fun playChannel(index: Int) {
        showEpgBar(index)
        if (index < 0 || index >= channels.size) return
        // Stores the index under last_channel_index in encoder_prefs, and only for valid indices.
        saveLastChannel(index)
        currentIndex = index
        val channel = channels[index]
        isLive = channel.type == ChannelType.HLS || channel.url.startsWith("rtsp://") || channel.url.startsWith("udp://")
        tvChannelName.text = "${index + 1}  ${channel.name}"
        topBar.visibility = View.VISIBLE
        // Earlier pending hides on hideHandler are not cancelled here, so rapid zapping hides the
        // bar 3 s after the oldest queued hide.
        hideTopBarDelayed()
        bottomBar.visibility = if (isLive) View.GONE else View.VISIBLE
        highlightCurrentInSidePanel()
        // The old stream is stopped and the views detached before new media is set, then attached
        // again just before play.
        mediaPlayer.stop()
        mediaPlayer.detachViews()
        // Acquire multicast lock for UDP/RTP playback
        if (channel.url.startsWith("udp://") || channel.url.startsWith("rtp://")) {
            // The lock is created not reference-counted and acquireMulticastLock returns early if
            // it is already held, so switching between udp channels never stacks acquisitions.
            acquireMulticastLock()
        } else {
            releaseMulticastLock()
        }
        // UDP/RTP streams get MPEG-TS demux and multicast-friendly options
        if (channel.url.startsWith("udp://") || channel.url.startsWith("rtp://")) {
            val media = Media(libVlc, Uri.parse(channel.url))
            // Options with a leading colon apply to this Media only. Here they raise caching to
            // 2000 ms and force the TS demuxer for multicast streams.
            media.addOption(":network-caching=2000")
            media.addOption(":demux=ts")
            media.addOption(":clock-jitter=200")
            media.addOption(":no-sout-rtp-sap")
            media.addOption(":no-sout-standard-sap")
            media.addOption(":ttl=1")
            mediaPlayer.media = media
            // The player keeps its own hold on the media once it is assigned, so this local
            // reference is released straight away.
            media.release()
        } else {
            val media = Media(libVlc, Uri.parse(channel.url))
            media.addOption(":network-caching=1500")
            media.addOption(":http-reconnect")
            mediaPlayer.media = media
            media.release()
        }
        mediaPlayer.attachViews(videoLayout, null, false, false)
        mediaPlayer.play()
    }

    // ========================================
    // Side Panel — categories + full channel list
    // ========================================
    private fun setupSidePanel() {
        // Use fresh data from ChannelRepository
        channels = ChannelRepository.channels.ifEmpty { channels }
        favoriteUrls = loadFavoriteUrls()
        buildSideCategories()
        // Start on the category passed in by the caller
        val requested = intent.getStringExtra(EXTRA_SIDE_CATEGORY) ?: CAT_ALL
        // indexOf gives -1 for a category name that is not present, which coerceAtLeast turns into
        // 0, the all-channels view.
        sideCategoryIndex = sidePanelCategories.indexOf(requested).coerceAtLeast(0)
        rvSideChannels.layoutManager = LinearLayoutManager(this)
        applySideCategoryFilter()
    }

    /**
     * Builds the categories in a LinkedHashSet: CAT_ALL first, the favorites label second but only
     * if some channel's URL is a favorite, then each channel category in first-seen order with
     * duplicates dropped. An empty category uses the fallback label. For example, categories
     * [News, "", News, Sport] with no favorites give [CAT_ALL, News, fallback, Sport].
     */
    private fun buildSideCategories() {
        val fromChannels = linkedSetOf<String>()
        fromChannels.add(CAT_ALL)
        if (channels.any { it.url in favoriteUrls }) fromChannels.add(favCategoryLabel)
        for (ch in channels) {
            fromChannels.add(ch.category.ifEmpty { "ทั่วไป" })
        }
        sidePanelCategories = fromChannels.toList()
    }

    private fun loadFavoriteUrls(): Set<String> {
        val prefs = getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
        // A missing key yields an empty set. toSet makes a separate copy, so later equality checks
        // compare against a snapshot.
        return prefs.getStringSet("favorite_channel_urls", emptySet())?.toSet() ?: emptySet()
    }

    /** Re-read favorites and rebuild the panel categories if they changed. */
    private fun refreshFavoritesIfChanged() {
        val latest = loadFavoriteUrls()
        if (latest == favoriteUrls) return
        // The current category is remembered by name, because rebuilding can shift indices when
        // the favorites entry appears or disappears.
        val current = sidePanelCategories.getOrNull(sideCategoryIndex) ?: CAT_ALL
        favoriteUrls = latest
        buildSideCategories()
        // If the shown category was favorites and no favorite is left, indexOf returns -1 and the
        // panel falls back to index 0, which is CAT_ALL.
        sideCategoryIndex = sidePanelCategories.indexOf(current).coerceAtLeast(0)
        applySideCategoryFilter()
    }

    /**
     * Rebuilds sideDisplayedChannels and a new adapter for the current category, then highlights
     * the playing channel if it is in that subset.
     */
    private fun applySideCategoryFilter() {
        val category = sidePanelCategories.getOrNull(sideCategoryIndex) ?: CAT_ALL
        sideDisplayedChannels = when (category) {
            CAT_ALL -> channels
            favCategoryLabel -> channels.filter { it.url in favoriteUrls }
            else -> channels.filter { it.category.ifEmpty { "ทั่วไป" } == category }
        }
        tvSideHeader.text = if (category == CAT_ALL) getString(R.string.side_panel_all_channels)
                            else "${getString(R.string.channel_list)} · $category"

        // Channel number = position in the full channel list
        val numbers = sideDisplayedChannels.map { channels.indexOf(it) + 1 }
        sideAdapter = SideChannelAdapter(sideDisplayedChannels, favoriteUrls, numbers) { _, channel ->
            // Play the actual channel regardless of which category is shown in the panel
            val realIndex = channels.indexOf(channel)
            // A channel not found in channels (index -1) is not played, but the panel still
            // closes.
            if (realIndex >= 0) playChannel(realIndex)
            hideSidePanel()
        }
        rvSideChannels.adapter = sideAdapter
        highlightCurrentInSidePanel()
    }

    /**
     * A channel that is not in the shown category gets position -1, so the adapter selects nothing
     * and no scroll happens.
     */
    private fun highlightCurrentInSidePanel() {
        val playingChannel = channels.getOrNull(currentIndex)
        val pos = if (playingChannel != null) sideDisplayedChannels.indexOf(playingChannel) else -1
        sideAdapter.setSelected(pos)
        if (pos >= 0) rvSideChannels.scrollToPosition(pos)
    }

    /** Switch category in the side panel (-1 = previous, +1 = next), wrapping around */
    private fun switchSideCategory(direction: Int) {
        if (sidePanelCategories.size <= 1) return
        val n = sidePanelCategories.size
        // Adding n before the second modulo keeps the result non-negative. With n = 4, index 0 and
        // direction -1: (-1 % 4 + 4) % 4 = 3, so it wraps to the last category.
        sideCategoryIndex = ((sideCategoryIndex + direction) % n + n) % n
        applySideCategoryFilter()
        // Keep D-pad focus inside the panel so the user can browse the new category's channels
        rvSideChannels.post {
            // A ViewHolder only exists after layout, hence the post. If the first row is still
            // missing, focus goes to the RecyclerView itself.
            val first = rvSideChannels.findViewHolderForAdapterPosition(0)?.itemView
            if (first != null) first.requestFocus() else rvSideChannels.requestFocus()
        }
    }

    // ========================================
    // Side Panel toggle
    // ========================================
    private fun toggleSidePanel() {
        if (sidePanelVisible) hideSidePanel() else showSidePanel()
    }

    /** Exclude side panel + touch controls from Android gesture navigation area */
    private fun applyGestureExclusion() {
        // systemGestureExclusionRects exists from API 29. Views with zero size are skipped because
        // an empty rect would exclude nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Post to ensure views are laid out
            sidePanel.post {
                if (sidePanel.width > 0 && sidePanel.height > 0) {
                    sidePanel.systemGestureExclusionRects = listOf(Rect(0, 0, sidePanel.width, sidePanel.height))
                }
            }
            touchControlsRight.post {
                if (touchControlsRight.width > 0 && touchControlsRight.height > 0) {
                    touchControlsRight.systemGestureExclusionRects = listOf(Rect(0, 0, touchControlsRight.width, touchControlsRight.height))
                }
            }
        }
    }

    /**
     * Called when the panel hides, so edge swipes reach system navigation again while video is
     * full screen.
     */
    private fun clearGestureExclusion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sidePanel.systemGestureExclusionRects = emptyList()
            touchControlsRight.systemGestureExclusionRects = emptyList()
        }
    }

    /** True for touchscreen devices that are not in TV mode */
    private fun isTouchDevice(): Boolean {
        val hasTouch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        return hasTouch && !isTv
    }

    /**
     * Opens the panel and keeps the top bar up. Clearing hideHandler at the end cancels any
     * pending top-bar hide, so the bar stays visible until hideSidePanel schedules a new one.
     */
    private fun showSidePanel() {
        sidePanelVisible = true
        sidePanel.visibility = View.VISIBLE
        topBar.visibility = View.VISIBLE
        // Show touch controls on phone/tablet (not on TV remote devices)
        if (isTouchDevice()) {
            touchControlsRight.visibility = View.VISIBLE
            btnTouchBack.visibility = View.VISIBLE
            applyGestureExclusion()
        }
        // Done before the position is computed, since a favorites change replaces
        // sideDisplayedChannels and the adapter.
        refreshFavoritesIfChanged()

        val playingChannel = channels.getOrNull(currentIndex)
        val pos = if (playingChannel != null) sideDisplayedChannels.indexOf(playingChannel) else -1
        rvSideChannels.post {
            if (pos >= 0) rvSideChannels.scrollToPosition(pos)
            // Without a playing channel in the shown category, focus goes to the first row so
            // D-pad navigation can still start.
            val target = if (pos >= 0) pos else 0
            val focusView = rvSideChannels.findViewHolderForAdapterPosition(target)?.itemView
            if (focusView != null) focusView.requestFocus() else rvSideChannels.requestFocus()
        }
        hideHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Clears pending timers, then schedules the top bar to hide 3 s later. Focus returns to the
     * video so the D-pad keys reach onKeyDown's channel handling.
     */
    private fun hideSidePanel() {
        sidePanelVisible = false
        sidePanel.visibility = View.GONE
        touchControlsRight.visibility = View.GONE
        btnTouchBack.visibility = View.GONE
        clearGestureExclusion()
        hideHandler.removeCallbacksAndMessages(null)
        hideTopBarDelayed()
        videoLayout.requestFocus()
    }

    private fun scheduleHideSidePanel() {
        hideHandler.removeCallbacksAndMessages(null)
        hideHandler.postDelayed({ hideSidePanel() }, SIDE_HIDE_DELAY)
    }

    private fun hideTopBarDelayed() {
        hideHandler.postDelayed({ topBar.visibility = View.GONE }, 3000)
    }

    // ========================================
    // Bottom bar
    // ========================================
    private fun setupBottomBar() {
        // Play/pause icon changes come from the Playing and Paused events, not from this click.
        btnPlayPause.setOnClickListener { if (mediaPlayer.isPlaying) mediaPlayer.pause() else mediaPlayer.play() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is a percentage of the media length. With p = 25 and a length of 200,000
            // ms, it seeks to 50,000 ms. A length of 0 or less means unknown, so no seek is made.
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) { if (fromUser) { val d = mediaPlayer.length; if (d > 0) mediaPlayer.setTime(p * d / 100) } }
            // The updater is paused while the thumb is dragged so that it does not overwrite the
            // user's position.
            override fun onStartTrackingTouch(sb: SeekBar) { stopSeekBarUpdater() }
            override fun onStopTrackingTouch(sb: SeekBar) { startSeekBarUpdater() }
        })
    }

    // ========================================
    // Aspect ratio
    // ========================================
    private fun applyAspect() {
        val metrics = resources.displayMetrics
        val screenW = metrics.widthPixels
        val screenH = metrics.heightPixels
        if (isStretched) {
            // ยืดเต็มจอ — set aspect ratio เท่าจอ เพื่อให้ VLC ยืดออกไปทั้ง 2 ทิศทาง
            mediaPlayer.aspectRatio = "$screenW:$screenH"
            mediaPlayer.setScale(0f)
        } else {
            // รูปปกติ — ตั้ง aspect ratio null ให้ VLC คำนวณเอง แล้ว scale พอดีจอ
            mediaPlayer.aspectRatio = null
            mediaPlayer.setScale(0f)
        }
        val lp = videoLayout.layoutParams; lp.width = screenW; lp.height = screenH; videoLayout.layoutParams = lp; videoLayout.requestLayout()
    }

    /**
     * Bound to the star and zoom keys in onKeyDown. A Toast names the new mode.
     */
    private fun toggleAspect() { isStretched = !isStretched; applyAspect(); Toast.makeText(this, getString(if (isStretched) R.string.mode_stretch else R.string.mode_original), Toast.LENGTH_SHORT).show() }

    // ========================================
    // Channel number input
    // ========================================
    private fun commitNumberInput() {
        val num = numberBuffer; numberBuffer = ""; tvChannelInput.visibility = View.GONE
        // 0 = Netflix, 00 = YouTube (Android TV apps)
        if (num == "0") { launchExternalApp(listOf("com.netflix.ninja", "com.netflix.mediaclient"), "Netflix"); return }
        if (num == "00") { launchExternalApp(listOf("com.google.android.youtube.tv", "com.google.android.youtube"), "YouTube"); return }
        // Buffers such as "000" parse to 0, and digit strings too long for an Int parse to null,
        // which becomes 0 too. Either way the index is -1 and the no-channel Toast appears.
        val ch = num.toIntOrNull() ?: 0
        val index = ch - 1
        if (index >= 0 && index < channels.size) playChannel(index) else Toast.makeText(this, getString(R.string.player_no_channel, ch), Toast.LENGTH_SHORT).show()
    }

    /**
     * Tries the package names in order and launches the first one that has a launch intent. A
     * Toast appears only when none of them is installed.
     */
    private fun launchExternalApp(packageNames: List<String>, displayName: String) {
        for (pkg in packageNames) {
            val intent = packageManager.getLaunchIntentForPackage(pkg)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                return
            }
        }
        Toast.makeText(this, "ไม่พบแอป $displayName บนเครื่องนี้", Toast.LENGTH_LONG).show()
    }

    // ========================================
    // Navigation
    // ========================================
    private fun goToChannelList() {
        val prefs = getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
        val playlistUrl = prefs.getString("saved_playlist_url", "") ?: ""
        val ip = prefs.getString("saved_ip", "") ?: ""
        val intent = if (playlistUrl.isNotEmpty()) {
            Intent(this, ChannelListActivity::class.java).apply { putExtra("extra_playlist_url", playlistUrl) }
        } else if (ip.isNotEmpty()) {
            Intent(this, ChannelListActivity::class.java).apply { putExtra("extra_ip", ip); putExtra("extra_port", ConnectionActivity.DEFAULT_PORT) }
        } else {
            Intent(this, ConnectionActivity::class.java)
        }
        // Restore the category and bring back the channel they were watching
        if (intent.component?.className == ChannelListActivity::class.java.name) {
            intent.putExtra("extra_category", sidePanelCategories.getOrNull(sideCategoryIndex) ?: CAT_ALL)
            channels.getOrNull(currentIndex)?.let { intent.putExtra("extra_focus_url", it.url) }
        }
        startActivity(intent); finish()
    }

    // ========================================
    // EPG Bar — shows channel number, name, current program time on banner
    // ========================================
    private val clockHandler = Handler(Looper.getMainLooper())

    /**
     * The banner used on every channel change. It shows the 1-based number, the name, and the
     * current programme's time range when epgData has an entry keyed by the channel name. Clearing
     * the time text when there is no entry keeps the previous channel's time from showing.
     */
    private fun showEpgBar(index: Int) {
        if (index < 0 || index >= channels.size) return
        val channel = channels[index]
        tvEpgChannelNum.text = "${index + 1}"
        tvEpgChannelName.text = channel.name
        // Show program time if available
        val epg = epgData[channel.name] ?: epgData[channel.name.trim()]
        if (epg != null) {
            tvEpgTime.text = epg.second
        } else {
            tvEpgTime.text = ""
        }
        epgBar.visibility = View.VISIBLE
        // Removing the pending hide first means each zap keeps the banner up for a full 8 s from
        // the latest change.
        epgHideHandler.removeCallbacksAndMessages(null)
        epgHideHandler.postDelayed({ epgBar.visibility = View.GONE }, 8000)
    }

    /**
     * Downloads /epg.xml from the saved encoder IP on a background thread. The data reaches the
     * screen only on the next showEpgBar call, because nothing refreshes the banner when parsing
     * ends. Network and parse errors are ignored.
     */
    private fun fetchEpgData() {
        val prefs = getSharedPreferences("encoder_prefs", Context.MODE_PRIVATE)
        val ip = prefs.getString("saved_ip", "") ?: ""
        if (ip.isEmpty()) return
        Thread {
            try {
                val url = java.net.URL("http://$ip:${ConnectionActivity.DEFAULT_PORT}/epg.xml")
                val xml = url.readBytes().toString(Charsets.UTF_8)
                parseXmltvEpg(xml)
            } catch (e: Exception) {}
        }.start()
    }

    /**
     * Keeps only programmes airing now, meaning start ≤ now ≤ stop with both ends included. A
     * later matching programme for the same channel overwrites an earlier one. Times are shown as
     * HH:mm in the device time zone.
     */
    private fun parseXmltvEpg(xml: String) {
        try {
            val factory = javax.xml.parsers.DocumentBuilderFactory.newInstance()
            // Don't resolve external entities from the downloaded XML
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            factory.isExpandEntityReferences = false
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(org.xml.sax.InputSource(java.io.StringReader(xml)))
            val now = System.currentTimeMillis()
            // XMLTV timestamps are 14 digits followed by a space and a zone offset such as +0700.
            // A value in any other form throws and only that programme is skipped.
            val xmltvFormat = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

            val programmes = doc.getElementsByTagName("programme")
            for (i in 0 until programmes.length) {
                // getElementsByTagName returns only elements, so this cast holds for every item.
                val node = programmes.item(i) as org.w3c.dom.Element
                val channelId = node.getAttribute("channel")
                val startStr = node.getAttribute("start")
                val stopStr = node.getAttribute("stop")

                try {
                    val start = xmltvFormat.parse(startStr)?.time ?: continue
                    val stop = xmltvFormat.parse(stopStr)?.time ?: continue
                    if (now in start..stop) {
                        val title = node.getElementsByTagName("title").item(0)?.textContent ?: ""
                        val startTime = java.text.SimpleDateFormat("HH:mm", Locale.US).format(java.util.Date(start))
                        val endTime = java.text.SimpleDateFormat("HH:mm", Locale.US).format(java.util.Date(stop))
                        epgData[channelId] = Pair(title, "$startTime - $endTime")
                    }
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {}
    }

    /**
     * The Runnable re-posts itself every 1000 ms on clockHandler, which onDestroy clears. The
     * clock shows HH:mm, and the date shows day/month/year with the year shifted by 543.
     */
    private fun startClock() {
        val clockRunnable = object : Runnable {
            override fun run() {
                val cal = Calendar.getInstance()
                val h = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))
                val m = String.format("%02d", cal.get(Calendar.MINUTE))
                val s = String.format("%02d", cal.get(Calendar.SECOND))
                val d = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))
                val mo = String.format("%02d", cal.get(Calendar.MONTH) + 1)
                val y = cal.get(Calendar.YEAR) + 543
                tvEpgClock.text = "$h:$m"
                tvEpgDate.text = "$d/$mo/$y"
                clockHandler.postDelayed(this, 1000)
            }
        }
        clockHandler.post(clockRunnable)
    }

    // ========================================
    // License Checker
    // ========================================
    private fun startLicenseChecker() {
        licenseHandler.postDelayed(object : Runnable {
            override fun run() {
                if (isTrialExpired()) {
                    runOnUiThread {
                        Toast.makeText(this@PlayerActivity, getString(R.string.trial_expired), Toast.LENGTH_LONG).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = Intent(this@PlayerActivity, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK }
                            startActivity(intent)
                            finish()
                        }, 2000)
                    }
                    return
                }
                licenseHandler.postDelayed(this, LICENSE_CHECK_INTERVAL)
            }
        }, LICENSE_CHECK_INTERVAL)
    }

    /**
     * With a stored license key, it reports expired only when the stored expire_date (yyyy-MM-dd,
     * read as local midnight at the start of that day) has passed. Otherwise it starts an online
     * check when last_check is over 5 minutes (300,000 ms) old; a missing last_check of 0 always
     * counts as due. That check runs on its own and can end the session later. Without a key, a
     * trial start of 0 means no trial has been recorded, and otherwise it expires after 24 hours
     * (86,400,000 ms).
     */
    private fun isTrialExpired(): Boolean {
        val licPrefs = getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        val licKey = licPrefs.getString("license_key", "") ?: ""
        val lastCheck = licPrefs.getLong("last_check", 0)
        val now = System.currentTimeMillis()
        var trialStart = getSharedPreferences("trial_prefs", Context.MODE_PRIVATE).getLong("trial_start_ms", 0)

        if (licKey.isNotEmpty()) {
            // มี lic_key → เช็ค expire_date ในตัว ก่อน
            val expireStr = licPrefs.getString("expire_date", "") ?: ""
            if (expireStr.isNotEmpty()) {
                try {
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val expireTime = sdf.parse(expireStr)?.time
                    if (expireTime != null && now > expireTime) return true  // หมดอายุแล้ว
                } catch (_: Exception) {}
            }
            // เช็คออนไลน์ทุก 5 นาที
            val checkInterval = 5 * 60 * 1000L
            if (now - lastCheck > checkInterval) {
                checkLicenseOnline(licKey)
            }
            return false
        } else {
            trialStart = getSharedPreferences("trial_prefs", Context.MODE_PRIVATE).getLong("trial_start_ms", 0)
            if (trialStart == 0L) return false
            return (now - trialStart) >= 24 * 3600 * 1000L
        }
    }

    /**
     * Sends a form-encoded POST with the license key and the device's ANDROID_ID, using 5 s
     * connect and read timeouts. On success a new expire_date is stored for the next
     * isTrialExpired call. Any other reply removes license_key and last_check, shows the server's
     * message and goes to MainActivity after 2 s. Network and JSON errors change nothing.
     */
    private fun checkLicenseOnline(licKey: String) {
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Thread {
            try {
                val url = java.net.URL("${LicenseActivity.SERVER_URL}/api_verify.php")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body = "license_key=${java.net.URLEncoder.encode(licKey, "UTF-8")}&device_id=${java.net.URLEncoder.encode(deviceId, "UTF-8")}&secret=${java.net.URLEncoder.encode("YOUR_API_SECRET", "UTF-8")}"
                conn.outputStream.use { it.write(body.toByteArray()) }
                val resp = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                val json = org.json.JSONObject(resp)
                if (json.optBoolean("success")) {
                    val newExpire = json.optString("expire_date", "")
                    if (newExpire.isNotEmpty()) {
                        runOnUiThread {
                            getSharedPreferences("license_prefs", Context.MODE_PRIVATE).edit()
                                .putString("expire_date", newExpire).apply()
                        }
                    }
                } else {
                    val msg = json.optString("message", getString(R.string.trial_expired))
                    runOnUiThread {
                        getSharedPreferences("license_prefs", Context.MODE_PRIVATE).edit().remove("license_key").remove("last_check").apply()
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        Handler(Looper.getMainLooper()).postDelayed({
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        }, 2000)
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * The window can report its final size only once it has focus, so the aspect is applied again
     * then.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) videoLayout.post { applyAspect() }
    }

    /**
     * A tap toggles the side panel, and a fling changes channel. Horizontal flings are checked
     * first, so a diagonal fling that passes both thresholds follows the horizontal rule.
     * Long-press is turned off so that a held finger does not trigger it.
     */
    private fun setupGesture() {
        gestureDetector = android.view.GestureDetector(this, object : android.view.GestureDetector.SimpleOnGestureListener() {
            private val SWIPE_MIN_DIST = 80f
            private val SWIPE_MIN_VEL = 100f

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                toggleSidePanel(); return true
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vX: Float, vY: Float): Boolean {
                val dx = e2.x - (e1?.x ?: e2.x)
                val dy = e2.y - (e1?.y ?: e2.y)
                // A fling to the right of over 80 px at more than 100 px/s plays the previous
                // channel, and one to the left plays the next. A downward fling plays the next
                // channel and an upward one the previous.
                if (dx > SWIPE_MIN_DIST && Math.abs(vX) > SWIPE_MIN_VEL) { playChannel(currentIndex - 1); return true }
                if (dx < -SWIPE_MIN_DIST && Math.abs(vX) > SWIPE_MIN_VEL) { playChannel(currentIndex + 1); return true }
                if (dy > SWIPE_MIN_DIST && Math.abs(vY) > SWIPE_MIN_VEL) { playChannel(currentIndex + 1); return true }
                if (dy < -SWIPE_MIN_DIST && Math.abs(vY) > SWIPE_MIN_VEL) { playChannel(currentIndex - 1); return true }
                return false
            }
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dX: Float, dY: Float): Boolean {
                // dY is the distance since the last scroll event. Passing it to the list lets a
                // drag anywhere on screen scroll the open panel.
                if (sidePanelVisible) { rvSideChannels.scrollBy(0, dY.toInt()); return true }
                return false
            }
        })
        gestureDetector.setIsLongpressEnabled(false)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touch reaches the activity only when no child view consumed it, so the detector sees
        // touches on the video area.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    // ========================================
    // KeyEvents
    // ========================================
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
                // digit. Each new digit restarts the 1.5 s commit timer.
                numberBuffer += (keyCode - KeyEvent.KEYCODE_0).toString()
                tvChannelInput.text = numberBuffer
                tvChannelInput.visibility = View.VISIBLE
                topBar.visibility = View.VISIBLE
                numberHandler.removeCallbacks(numberRunnable)
                numberHandler.postDelayed(numberRunnable, 1500)
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // While the panel is open, up and down are left to default handling, so they do
                // not change channel.
                return if (sidePanelVisible) super.onKeyDown(keyCode, event)
                else { playChannel(currentIndex + 1); true }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                return if (sidePanelVisible) super.onKeyDown(keyCode, event)
                else { playChannel(currentIndex - 1); true }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // ทำงานเหมือน TV — กดเปิด/ปิด panel
                return if (sidePanelVisible) super.onKeyDown(keyCode, event)
                else { toggleSidePanel(); true }
            }
            KeyEvent.KEYCODE_CHANNEL_UP -> { playChannel(currentIndex + 1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { playChannel(currentIndex - 1); return true }
            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_OUT -> { toggleAspect(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Left and right switch the panel's category only while it is open. Otherwise they
                // fall through to default handling.
                return if (sidePanelVisible) { switchSideCategory(1); true }
                else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                return if (sidePanelVisible) { switchSideCategory(-1); true }
                else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back closes the panel first. A second Back leaves for the channel list and
                // finishes the player.
                if (sidePanelVisible) { hideSidePanel(); return true }
                goToChannelList(); return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Posting the same Runnable twice would run two update loops, so stopSeekBarUpdater removes
     * every queued copy.
     */
    private fun startSeekBarUpdater() { updateHandler.post(seekRunnable) }
    private fun stopSeekBarUpdater() { updateHandler.removeCallbacks(seekRunnable) }

    private val seekRunnable = object : Runnable {
        override fun run() {
            val length = mediaPlayer.length
            val time = mediaPlayer.time
            // A length of 0 means unknown, and the labels are left as they are. The loop keeps
            // polling anyway. For example, time 30,000 and length 120,000 give progress 25.
            if (length > 0) { seekBar.progress = (time * 100 / length).toInt(); tvCurrentTime.text = formatMs(time); tvDuration.text = formatMs(length) }
            updateHandler.postDelayed(this, SEEK_UPDATE_INTERVAL)
        }
    }

    /**
     * Hours appear only when non-zero. 3,725,000 ms gives "1:02:05", and 65,000 ms gives "01:05".
     */
    private fun formatMs(ms: Long): String {
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, sec) else String.format("%02d:%02d", m, sec)
    }

    private fun acquireMulticastLock() {
        if (multicastLock?.isHeld == true) return
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            multicastLock = wm?.createMulticastLock("iptv_multicast")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            android.util.Log.w("Player", "MulticastLock failed: ${e.message}")
        }
    }

    /**
     * The field is cleared even when release throws, so the next acquire creates a new lock.
     */
    private fun releaseMulticastLock() {
        try {
            if (multicastLock?.isHeld == true) multicastLock?.release()
        } catch (_: Exception) {}
        multicastLock = null
    }

    private fun getActiveNetworkInterface(): String {
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return ""
            val network = cm.activeNetwork ?: return ""
            val caps = cm.getNetworkCapabilities(network) ?: return ""
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "eth0"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wlan0"
        } catch (_: Exception) {}
        return ""
    }

    // Opened with no channels, onCreate returns before the engine exists.
    override fun onStop() { super.onStop(); if (!::mediaPlayer.isInitialized) return; mediaPlayer.stop(); mediaPlayer.detachViews() }
    /**
     * Every Handler is cleared before anything is released, so no queued Runnable runs against a
     * destroyed activity. The player is released before the LibVLC instance that created it.
     */
    override fun onDestroy() {
        super.onDestroy()
        licenseHandler.removeCallbacksAndMessages(null)
        hideHandler.removeCallbacksAndMessages(null)
        epgHideHandler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacksAndMessages(null)
        numberHandler.removeCallbacksAndMessages(null)
        updateHandler.removeCallbacksAndMessages(null)
        releaseMulticastLock()
        if (!::mediaPlayer.isInitialized) return
        mediaPlayer.release()
        libVlc.release()
    }
}
