/*
 * Robolectric tests drive PlayerActivity over five channels: three HLS channels in two groups,
 * then a UDP and an RTP entry. They check what reaches the player engine, the banner and guide,
 * channel changes by key, swipe and typed number, the side panel, picture modes and the periodic
 * licence check. loadChannels() builds ChannelRepository with the same parsers the app uses and
 * serves a guide entry for "News One". The private mediaPlayer, epgData and multicastLock fields
 * are read by reflection, so renaming them breaks these tests. Delayed player work is reached by
 * advancing the main looper with idle().
 */
package com.brivetor.encoderapp

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.encoderapp.StandIns.waitUntil
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.videolan.libvlc.MediaPlayer

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val encoderPrefs get() = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
    private val licencePrefs get() = app.getSharedPreferences(LicenseActivity.PREFS_LICENSE, Context.MODE_PRIVATE)
    /**
     * Formats times as XMLTV timestamps with a zone offset, e.g. "20240305093000 +0700".
     */
    private val xmltv = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val clock = SimpleDateFormat("HH:mm", Locale.US)
    /**
     * Captured once per test instance; the guide entry runs from 30 minutes before to 30 minutes
     * after it.
     */
    private val now = System.currentTimeMillis()

    /** Channels as the app loads them: an HLS playlist in two groups and the encoder's UDP list. */
    @Before
    fun loadChannels() {
        StandIns.device()
        // Indexes end up as 0 News One, 1 News Two, 2 Sport One, 3 UDP A and 4 RTP B.
        StandIns.serve("udp_channel_list", "#EXTM3U\n#EXTINF:-1,UDP A\nudp://239.0.0.1:1234\n#EXTINF:-1,RTP B\nrtp://239.0.0.2:1234\n")
        StandIns.serve("epg.xml", "<tv><programme channel=\"News One\" start=\"${xmltv.format(Date(now - 1_800_000))}\" " +
            "stop=\"${xmltv.format(Date(now + 1_800_000))}\"><title>Morning News</title></programme></tv>")
        val playlist = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://h/news1\n" +
            "#EXTINF:-1 group-title=\"News\",News Two\nhttp://h/news2\n#EXTINF:-1 group-title=\"Sport\",Sport One\nhttp://h/sport1\n"
        ChannelRepository.channels = ChannelParser.parseM3U8(playlist, "", "") +
            ChannelParser.parseUdpList(URL("http://127.0.0.1:9000/udp_channel_list").readText())
        encoderPrefs.edit().putString("saved_ip", "127.0.0.1").apply()
    }

    private fun open(index: Int = 0) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_CHANNEL_INDEX, index)).setup().get()

    private val PlayerActivity.engine get() =
        PlayerActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PlayerActivity.press(vararg keys: Int) = keys.forEach { onKeyDown(it, KeyEvent(KeyEvent.ACTION_DOWN, it)) }
    /**
     * Advances virtual time only; work on other threads is waited for with waitUntil or
     * Thread.sleep.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aChannelIsHandedToTheEngineWithTheOptionsForItsKindAndTheBannerShowsIt() {
        val player = open()
        assertEquals("http://h/news1", player.engine.media.uri.toString())
        // HLS media carries network caching and reconnect options, and nothing else.
        assertEquals(listOf(":network-caching=1500", ":http-reconnect"), player.engine.media.options)
        assertTrue(player.engine.isPlaying)
        assertFalse(player.shown(R.id.tvPlayerStatus))
        assertEquals("1", player.text(R.id.tvEpgChannelNum))
        assertEquals("News One", player.text(R.id.tvEpgChannelName))
        val today = Calendar.getInstance()
        // The banner date is day/month with two digits and the year plus 543, e.g. 5 March 2024
        // gives "05/03/2567".
        assertEquals(String.format("%02d/%02d/%d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
            today.get(Calendar.YEAR) + 543), player.text(R.id.tvEpgDate))
        assertTrue(player.text(R.id.tvEpgClock).matches(Regex("\\d\\d:\\d\\d")))
        val programme = "${clock.format(Date(now - 1_800_000))} - ${clock.format(Date(now + 1_800_000))}"
        val guide = PlayerActivity::class.java.getDeclaredField("epgData").apply { isAccessible = true }.get(player) as Map<*, *>
        // The guide loads after the screen opens. Moving up and back down refreshes the banner for
        // News One, which then shows the programme's "HH:mm - HH:mm" range.
        waitUntil("the guide") { guide.isNotEmpty() }
        player.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(programme, player.text(R.id.tvEpgTime))

        // Engine events drive the status line: Opening shows player_connecting, and
        // EncounteredError shows player_error and a player_cannot_play toast.
        player.engine.eventListener.onEvent(MediaPlayer.Event(MediaPlayer.Event.Opening))
        assertEquals(player.getString(R.string.player_connecting), player.text(R.id.tvPlayerStatus))
        player.engine.eventListener.onEvent(MediaPlayer.Event(MediaPlayer.Event.EncounteredError))
        assertEquals(player.getString(R.string.player_error), player.text(R.id.tvPlayerStatus))
        assertEquals(player.getString(R.string.player_cannot_play), ShadowToast.getTextOfLatestToast())

        // A typed digit is applied after a pause, so 1500 ms passes before checking; 4 selects
        // index 3, the UDP channel, which gets ":demux=ts", and the multicast lock is held.
        player.press(KeyEvent.KEYCODE_4); idle(1500)
        assertEquals("udp://239.0.0.1:1234", player.engine.media.uri.toString())
        assertTrue(":demux=ts" in player.engine.media.options)
        val lock = PlayerActivity::class.java.getDeclaredField("multicastLock").apply { isAccessible = true }.get(player)
        assertTrue((lock as android.net.wifi.WifiManager.MulticastLock).isHeld)
    }

    @Test
    fun openedWithoutChannelsThePlayerSendsTheUserToMain() {
        ChannelRepository.channels = emptyList()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // With nothing to play, the player restarts the app at MainActivity in a new task that
        // clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        controller.pause().stop().destroy()
    }

    @Test
    fun keysSwipesAndTypedNumbersChangeTheChannel() {
        val player = open()
        player.press(KeyEvent.KEYCODE_DPAD_UP)
        // Each assertion pins where a key sequence lands; after landing on News One, its index 0
        // is saved as KEY_LAST_CHANNEL.
        assertEquals("2  News Two", player.text(R.id.tvPlayerChannelName))
        player.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("1  News One", player.text(R.id.tvPlayerChannelName))
        assertEquals(0, encoderPrefs.getInt(MainActivity.KEY_LAST_CHANNEL, -1))
        // Two CHANNEL_UP presses from index 0 reach index 2, Sport One.
        player.press(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("http://h/sport1", player.engine.media.uri.toString())

        val t = SystemClock.uptimeMillis()
        // Three touch events 40 ms apart at x = 100 drag from y = 400 to y = 100, a 300-pixel
        // upward swipe; it moves from Sport One to News Two.
        listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 100f).forEachIndexed { i, (action, y) ->
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40L, action, 100f, y, 0))
        }
        assertEquals("2  News Two", player.text(R.id.tvPlayerChannelName))

        // Typed 5 selects RTP B at index 4, which is saved as the last channel.
        player.press(KeyEvent.KEYCODE_5); idle(1500)
        assertEquals("5  RTP B", player.text(R.id.tvPlayerChannelName))
        assertEquals(4, encoderPrefs.getInt(MainActivity.KEY_LAST_CHANNEL, -1))
        // 9 is beyond the five channels, so player_no_channel with 9 is shown and nothing changes.
        player.press(KeyEvent.KEYCODE_9); idle(1500)
        assertEquals(player.getString(R.string.player_no_channel, 9), ShadowToast.getTextOfLatestToast())
        // 0 is not taken as a channel number; the player shows its own fixed message and keeps RTP
        // B.
        player.press(KeyEvent.KEYCODE_0); idle(1500)
        assertEquals("ไม่พบแอป Netflix บนเครื่องนี้", ShadowToast.getTextOfLatestToast())
        assertEquals("5  RTP B", player.text(R.id.tvPlayerChannelName))
    }

    @Test
    fun theSidePanelListsChannelsByCategoryAndAPickPlaysIt() {
        StandIns.television()
        // Sport One's URL is stored as the only favourite, and the player opens on it at index 2.
        encoderPrefs.edit().putStringSet("favorite_channel_urls", setOf("http://h/sport1")).apply()
        val player = open(2)
        // The category arrow button is hidden in this setup; categories change with DPAD keys
        // instead.
        assertFalse(player.shown(R.id.btnCategoryLeft))
        player.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(100)
        assertTrue(player.shown(R.id.sidePanel))
        assertEquals(player.getString(R.string.side_panel_all_channels), player.text(R.id.tvSideHeader))
        val side = player.findViewById<RecyclerView>(R.id.rvSideChannels)
        // Row 2 is the playing channel, and its number is drawn in the highlight colour.
        val playingRow = side.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(0xFFFFD740.toInt(), playingRow.findViewById<TextView>(R.id.tvSideNum).currentTextColor)

        val list = player.getString(R.string.channel_list)
        // Categories cycle All, Favourites, News, Sport, then the fallback group the UDP entries
        // fall into. Three LEFT presses from News reach that last group by wrapping past All, and
        // three RIGHT presses wrap back to News.
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("$list · ${player.getString(R.string.tab_favorites)}", player.text(R.id.tvSideHeader))
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT); idle(100)
        assertEquals("$list · News", player.text(R.id.tvSideHeader))
        player.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("$list · ทั่วไป", player.text(R.id.tvSideHeader))
        player.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT); idle(100)
        // Picking row 1 of News plays News Two and closes the panel.
        side.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("2  News Two", player.text(R.id.tvPlayerChannelName))
        assertFalse(player.shown(R.id.sidePanel))

        // Back closes an open side panel rather than finishing the player.
        player.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK)
        assertFalse(player.shown(R.id.sidePanel))
        assertFalse(player.isFinishing)
    }

    @Test
    fun aSidePanelRowScrolledToAnotherChannelKeepsThatChannelsLogo() {
        // Logo n is a PNG 100 + n pixels wide; those of the first 30 channels come only once released.
        val release = CountDownLatch(1)
        // Port 0 gives a free port. Each connection is served on its own daemon thread, so held
        // requests do not block later ones.
        val host = ServerSocket(0)
        thread(isDaemon = true) { runCatching { while (true) { val socket = host.accept(); thread(isDaemon = true) { socket.use {
            val request = it.getInputStream().bufferedReader()
            // Takes the number from the request line, e.g. "GET /42.png HTTP/1.1" gives 42, then
            // skips headers up to the blank line.
            val n = request.readLine().substringAfter("/").substringBefore(".").toInt()
            while (request.readLine().isNotEmpty()) Unit
            // Requests for logos 1–30 wait on the latch, so a row bound early keeps an outstanding
            // request when it is reused for a later channel.
            if (n <= 30) release.await()
            // A one-pixel-high PNG whose width, 100 + n, identifies the channel it belongs to.
            val png = ByteArrayOutputStream().also { out -> ImageIO.write(BufferedImage(100 + n, 1, BufferedImage.TYPE_INT_RGB), "png", out) }.toByteArray()
            it.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: ${png.size}\r\n\r\n".toByteArray() + png)
        } } } } }
        ChannelRepository.channels = (1..60).map { Channel("C$it", "http://h/$it", ChannelType.HLS, "http://127.0.0.1:${host.localPort}/$it.png") }
        val player = open()
        player.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(100)
        val side = player.findViewById<RecyclerView>(R.id.rvSideChannels)
        // Scrolling 40 × 100 px moves well past the first rows, so rows shown now have been reused
        // for later channels whose logos arrive at once.
        repeat(40) { side.scrollBy(0, 100) }; idle(100)
        // Each visible row's bitmap width must equal 100 plus its channel number, e.g. row "45"
        // needs width 145; with no rows laid out the check passes trivially.
        fun rowsShowTheirOwnLogos() = (0 until side.childCount).map { side.getChildAt(it) }.all { row ->
            (row.findViewById<ImageView>(R.id.ivSideLogo).drawable as? BitmapDrawable)?.bitmap?.width ==
                100 + row.findViewById<TextView>(R.id.tvSideNum).text.toString().toInt()
        }
        waitUntil("the logos of the rows shown") { rowsShowTheirOwnLogos() }
        // Releasing the held logos and waiting 500 ms of real time lets the stale responses land,
        // and idle() runs what they posted; the rows must still show their own logos.
        release.countDown(); Thread.sleep(500); idle(100)
        assertTrue(rowsShowTheirOwnLogos())
        host.close()
    }

    @Test
    fun theStarKeyTogglesThePictureAndStreamsThatAreNotLiveGetPlayAndPause() {
        val player = open()
        assertFalse(player.shown(R.id.bottomBar))
        // STAR alternates picture modes: original clears the aspect ratio, while stretch sets it
        // to the display's width:height in pixels.
        player.press(KeyEvent.KEYCODE_STAR)
        assertEquals(player.getString(R.string.mode_original), ShadowToast.getTextOfLatestToast())
        assertNull(player.engine.aspectRatio)
        player.press(KeyEvent.KEYCODE_STAR)
        assertEquals(player.getString(R.string.mode_stretch), ShadowToast.getTextOfLatestToast())
        val metrics = player.resources.displayMetrics
        assertEquals("${metrics.widthPixels}:${metrics.heightPixels}", player.engine.aspectRatio)

        // The bottom bar is hidden for the HLS channel but shown for the RTP channel at index 4,
        // where the play/pause button toggles the engine.
        val rtp = open(4)
        assertTrue(rtp.shown(R.id.bottomBar))
        rtp.findViewById<View>(R.id.btnPlayPause).performClick()
        assertFalse(rtp.engine.isPlaying)
        rtp.findViewById<View>(R.id.btnPlayPause).performClick()
        assertTrue(rtp.engine.isPlaying)
    }

    @Test
    fun theLicenceWatchSendsAnExpiredLicenceBackAndClearsAKeyThatTheServerRefuses() {
        StandIns.useLicenseServer()
        // The expiry date is long past while last_check is the current time; the second case sets
        // last_check to 0, and the server's refusal then comes into play.
        licencePrefs.edit().putString("license_key", "ABCDEF123456").putString("expire_date", "2000-01-01")
            .putLong("last_check", now).apply()
        val expired = open()
        // Nothing happens before 29 s; by 30 s the trial_expired toast appears, and 2 s later
        // MainActivity is started.
        idle(29_000)
        assertNull(shadowOf(expired).nextStartedActivity)
        idle(1_000)
        assertEquals(expired.getString(R.string.trial_expired), ShadowToast.getTextOfLatestToast())
        idle(2_000)
        assertEquals(MainActivity::class.java.name, shadowOf(expired).nextStartedActivity.component?.className)

        licencePrefs.edit().putString("expire_date", "2099-12-31").putLong("last_check", 0).apply()
        val refused = open()
        // After the 30 s mark the check runs off the main thread, so the test polls until the
        // refused key has been cleared; the server's text is shown, then MainActivity follows 2 s
        // later.
        idle(30_000)
        waitUntil("the online check") { licencePrefs.getString("license_key", "") == "" }
        assertEquals("License key not found: ABCDEF123456", ShadowToast.getTextOfLatestToast())
        idle(2_000)
        assertEquals(MainActivity::class.java.name, shadowOf(refused).nextStartedActivity.component?.className)
    }
}
