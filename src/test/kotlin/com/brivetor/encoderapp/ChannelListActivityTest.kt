/*
 * Robolectric tests drive ChannelListActivity through its channel grid, category tabs, favourites,
 * search, settings dialog and the round trip to PlayerActivity. Each test seeds sources into the
 * encoder SharedPreferences: a saved playlist, extra playlist URLs and encoder IPs. It then opens
 * the screen with open(), which waits for the progress bar to go and idles the main looper. It
 * reads the grid back through shown() as "number  name" strings. ChannelRepository.channels is
 * process-wide state that the activity fills and PlayerActivity reads, so it is emptied before
 * each test. Views, tabs and items are looked up again after every reopen or reload rather than
 * held.
 */
package com.brivetor.encoderapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivetor.encoderapp.StandIns.waitUntil
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelListActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Uses the same preference file name as MainActivity.PREFS_NAME, so values written here are
     * the ones the activity reads; being a getter, it resolves against whichever application
     * Robolectric has set up for the running test.
     */
    private val encoderPrefs get() = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)

    /** A playlist of four channels in two groups, as a file:// URL. */
    private val groupedPlaylist by lazy {
        playlistFile("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Alpha News\nhttp://h/a\n#EXTINF:-1 group-title=\"News\",Beta News\nhttp://h/b\n" +
            "#EXTINF:-1 group-title=\"Sport\",Sport One\nhttp://h/c\n#EXTINF:-1 group-title=\"Sport\",Sport Two\nhttp://h/d\n")
    }

    /**
     * Without this reset, channels left by an earlier test would still be in the repository; the
     * player round trip asserts its size.
     */
    @Before
    fun setUp() { ChannelRepository.channels = emptyList() }

    private fun playlistFile(text: String) = "file://" + File.createTempFile("list", ".m3u").apply { writeText(text) }.absolutePath

    /**
     * The optional intent lets a test reopen the list with the intent PlayerActivity starts on
     * Back.
     */
    private fun open(intent: Intent? = null): ActivityController<ChannelListActivity> {
        // setup() runs create, start and resume, but loading finishes later, so the grid is not
        // ready yet when it returns.
        val controller = Robolectric.buildActivity(ChannelListActivity::class.java, intent).setup()
        // Polls until the progress bar is GONE, which the tests take as the end of loading;
        // settle() then runs layout and focus work posted afterwards.
        waitUntil("the channels") { controller.get().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        settle()
        return controller
    }

    /**
     * Advances the main looper by 200 ms of virtual time, running every task due within that
     * window, such as posted grid layouts after a tab click.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    private val Activity.grid get() = findViewById<RecyclerView>(R.id.recyclerChannels)
    /**
     * findViewHolderForAdapterPosition is null for rows not laid out, and the !! then fails the
     * test; the lists used here are short enough for all rows to be bound.
     */
    private fun Activity.item(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView

    /** The grid's items as shown, "number  name". */
    private fun Activity.shown(): List<String> = (0 until (grid.adapter?.itemCount ?: 0))
        .map { item(it).findViewById<TextView>(R.id.tvChannelName).text.toString() }

    /**
     * first() throws NoSuchElementException when no tab carries the label, which fails the test
     * with that cause.
     */
    private fun Activity.tab(label: String): TextView {
        val tabs = findViewById<LinearLayout>(R.id.llCategoryTabs)
        return (0 until tabs.childCount).map { tabs.getChildAt(it) as TextView }.first { it.text == label }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun everySourceIsLoadedMergedWithoutRepeatsAndNumbered() {
        StandIns.serve("channel_list.m3u8", "#EXTM3U\n#EXTINF:-1,Encoder HLS\nhttp://127.0.0.1:9000/e.m3u8\n")
        StandIns.serve("udp_channel_list", "Encoder UDP udp://239.1.1.1:5000\n")
        StandIns.serve("extra.m3u", "#EXTM3U\n#EXTINF:-1,Again Alpha\nhttp://h/a\n#EXTINF:-1,Extra\nhttp://h/x\n")
        // saved_ip brings in the encoder's HLS list, while the "|udp" suffix on the extra encoder
        // entry brings in only its UDP list; the settings test shows saved_ip alone yields no UDP
        // channel.
        encoderPrefs.edit().putString("saved_playlist_url", groupedPlaylist)
            .putString("extra_playlist_urls", "http://127.0.0.1:9000/extra.m3u")
            .putString("saved_ip", "127.0.0.1").putString("extra_encoder_ips", "127.0.0.1|udp").apply()
        // A stored licence key and expiry date make the header show that date through
        // license_expire.
        app.getSharedPreferences("license_prefs", Context.MODE_PRIVATE).edit()
            .putString("license_key", "ABCDEF123456").putString("expire_date", "2030-12-31").apply()

        val screen = open().get()
        assertEquals(listOf("1  Alpha News", "2  Beta News", "3  Sport One", "4  Sport Two", "5  Extra", "6  Encoder HLS", "7  Encoder UDP"), screen.shown())
        // Any of the four quality wordings is accepted, since the test does not fix which one the
        // connection gets; each is prefixed with "● ".
        val qualities = listOf(R.string.quality_excellent, R.string.quality_good, R.string.quality_fair, R.string.quality_slow)
            .map { "● " + screen.getString(R.string.status_connected, screen.getString(it)) }
        assertTrue(screen.text(R.id.tvHeaderStatus), screen.text(R.id.tvHeaderStatus) in qualities)
        assertEquals(screen.getString(R.string.license_expire, "2030-12-31"), screen.text(R.id.tvHeaderLicense))

        // With only the file playlist left, the header shows the local-file status in place of a
        // quality.
        encoderPrefs.edit().clear().putString("saved_playlist_url", groupedPlaylist).apply()
        val local = open().get()
        assertEquals("● " + local.getString(R.string.status_local_file), local.text(R.id.tvHeaderStatus))

        // An extra encoder IP without a "|type" suffix loads both the HLS and the UDP list; with
        // no playlist, numbering starts at 1.
        encoderPrefs.edit().clear().putString("extra_encoder_ips", "127.0.0.1").apply()
        val typeless = open().get()
        assertEquals(listOf("1  Encoder HLS", "2  Encoder UDP"), typeless.shown())
        assertTrue(typeless.text(R.id.tvHeaderStatus) in qualities)
    }

    @Test
    fun categoryTabsFilterTheGridAndFavouritesAreKept() {
        StandIns.television()
        encoderPrefs.edit().putString("saved_playlist_url", groupedPlaylist).apply()
        val screen = open().get()
        val favourites = screen.getString(R.string.tab_favorites)
        // Tab order is All, Favourites, then the group titles in playlist order.
        val labels = screen.findViewById<LinearLayout>(R.id.llCategoryTabs).let { t -> (0 until t.childCount).map { (t.getChildAt(it) as TextView).text } }
        assertEquals(listOf(screen.getString(R.string.tab_all), favourites, "News", "Sport"), labels)

        // On the Sport tab, item 1 is Sport Two; the red programme key toggles the favourite of
        // the focused row, and the row's foreground is set to mark it.
        screen.tab("Sport").performClick(); settle()
        assertEquals(listOf("3  Sport One", "4  Sport Two"), screen.shown())
        assertTrue(screen.item(1).requestFocus())
        screen.onKeyDown(KeyEvent.KEYCODE_PROG_RED, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
        assertEquals(screen.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast())
        assertNotNull(screen.item(1).foreground)
        // A long click is the second way to toggle a favourite; here it adds Alpha News from the
        // News tab.
        screen.tab("News").performClick(); settle()
        screen.item(0).performLongClick()

        // Reopening proves both settings persist: the last tab clicked ("News") is stored under
        // KEY_LAST_CATEGORY, and both favourites survive.
        val again = open().get()
        assertEquals("News", encoderPrefs.getString(ChannelListActivity.KEY_LAST_CATEGORY, ""))
        again.tab(favourites).performClick(); settle()
        // Favourites keep their full-list numbers (1 and 4) and appear in channel order, not in
        // the order they were added (Sport Two first).
        assertEquals(listOf("1  Alpha News", "4  Sport Two"), again.shown())
        // A long click on the Favourites tab removes the favourite and the row disappears at once;
        // removing the last one leaves the tab empty and shows fav_empty.
        again.item(0).performLongClick(); settle()
        assertEquals(again.getString(R.string.fav_removed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("4  Sport Two"), again.shown())
        again.item(0).performLongClick(); settle()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.tvFavEmpty).visibility)
        assertEquals(again.getString(R.string.fav_empty), again.text(R.id.tvFavEmpty))
    }

    @Test
    fun searchFindsByNameOrNumberAndClosingReturnsToTheTab() {
        // Opening on Sport from the stored category shows that search covers every channel, not
        // just the current tab.
        encoderPrefs.edit().putString("saved_playlist_url", groupedPlaylist).putString(ChannelListActivity.KEY_LAST_CATEGORY, "Sport").apply()
        val screen = open().get()
        screen.findViewById<View>(R.id.btnSearch).performClick(); settle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.searchBar).visibility)
        val search = screen.findViewById<EditText>(R.id.etSearch)
        // "news" finds "Alpha News" and "Beta News", so name matching ignores case; the count line
        // reads search_count with 2.
        search.setText("news"); settle()
        assertEquals(listOf("1  Alpha News", "2  Beta News"), screen.shown())
        assertEquals(screen.getString(R.string.search_count, 2), screen.text(R.id.tvSearchCount))
        // "3" matches no name here, so it is matched against the channel number, giving "3  Sport
        // One".
        search.setText("3"); settle()
        assertEquals(listOf("3  Sport One"), screen.shown())
        search.setText("weather"); settle()
        assertEquals(emptyList<String>(), screen.shown())
        // With no result, the tvFavEmpty view is reused to show search_no_result.
        assertEquals(screen.getString(R.string.search_no_result), screen.text(R.id.tvFavEmpty))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvFavEmpty).visibility)

        // Back first closes the search bar and restores the tab filter (Sport) instead of
        // finishing the activity.
        screen.onBackPressed(); settle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.searchBar).visibility)
        assertEquals(listOf("3  Sport One", "4  Sport Two"), screen.shown())
        assertFalse(screen.isFinishing)
    }

    /**
     * Clicks Settings, takes the newest AlertDialog and flattens its view tree depth-first, so
     * fields and buttons can be found by type, order or label.
     */
    private fun settingsDialog(screen: ChannelListActivity): Pair<AlertDialog, List<View>> {
        screen.findViewById<View>(R.id.btnSettings).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val views = mutableListOf<View>()
        fun walk(v: View) { views += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(shadowOf(dialog).view)
        return dialog to views
    }

    /**
     * first() throws when no button has the label.
     */
    private fun List<View>.button(label: String) = filterIsInstance<Button>().first { it.text == label }

    @Test
    fun settingsDialogRefusesBadInputAndAddsPlaylistsAndEncoders() {
        StandIns.serve("channel_list.m3u8", "#EXTM3U\n#EXTINF:-1,Encoder HLS\nhttp://127.0.0.1:9000/e.m3u8\n")
        StandIns.serve("udp_channel_list", "Encoder UDP udp://239.1.1.1:5000\n")
        encoderPrefs.edit().putString("saved_ip", "127.0.0.1").apply()
        val screen = open().get()
        // saved_ip alone gives only the encoder's HLS channel.
        assertEquals(listOf("1  Encoder HLS"), screen.shown())

        var (dialog, views) = settingsDialog(screen)
        // Depth-first order puts the playlist URL field before the encoder IP field.
        val (url, ip) = views.filterIsInstance<EditText>()
        // Validation runs in order: an empty URL gives err_url_required, and a non-http scheme
        // such as ftp gives err_url_http.
        views.button(screen.getString(R.string.btn_connect_m3u)).performClick()
        assertEquals(screen.getString(R.string.err_url_required), url.error)
        url.setText("ftp://example.org/list.m3u")
        views.button(screen.getString(R.string.btn_connect_m3u)).performClick()
        assertEquals(screen.getString(R.string.err_url_http), url.error)
        views.button(screen.getString(R.string.btn_cancel)).performClick()
        assertFalse(dialog.isShowing)

        val picked = settingsDialog(screen)
        dialog = picked.first; views = picked.second
        views.button(screen.getString(R.string.btn_choose_file)).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val uri = Uri.parse("content://documents/sports")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(File(Uri.parse(groupedPlaylist).path!!).readBytes()))
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        val field = views.filterIsInstance<EditText>().first()
        // The picked file reaches the URL field asynchronously; the cursor is then placed at the
        // end of the text.
        waitUntil("the picked file") { field.text.isNotEmpty() }
        assertEquals(field.text.length, field.selectionStart)
        views.button(screen.getString(R.string.btn_connect_m3u)).performClick()
        assertFalse(dialog.isShowing)
        // Connect closes the dialog and reloads: four playlist channels plus the encoder's HLS
        // channel make 5.
        waitUntil("the reload") { screen.grid.adapter?.itemCount == 5 }
        settle()
        // Whatever text the picker left in the field is what gets saved as the playlist URL.
        assertEquals(field.text.toString(), encoderPrefs.getString("saved_playlist_url", ""))

        // Each Settings click builds a new dialog, so its views are collected again.
        views = settingsDialog(screen).second
        views.filterIsInstance<EditText>()[1].setText("127.0.0.1")
        views.button(screen.getString(R.string.btn_connect_udp)).performClick()
        waitUntil("the reload") { screen.grid.adapter?.itemCount == 6 }
        settle()
        assertEquals("127.0.0.1|udp", encoderPrefs.getString("extra_encoder_ips", ""))
        assertEquals("6  Encoder UDP", screen.shown().last())
    }

    @Test
    fun aChannelOpensThePlayerAndBackReturnsToItsTabFocused() {
        StandIns.television()
        encoderPrefs.edit().putString("saved_playlist_url", groupedPlaylist).apply()
        val list = open()
        list.get().tab("Sport").performClick(); settle()
        // Clicking Sport Two, second in the Sport tab, passes 3 — its index in the full list of
        // four — not its tab position 1.
        list.get().item(1).performClick()
        val play = shadowOf(list.get()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals(3, play.getIntExtra(PlayerActivity.EXTRA_CHANNEL_INDEX, -1))
        assertEquals(4, ChannelRepository.channels.size)

        val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup().get()
        assertEquals("4  Sport Two", player.text(R.id.tvPlayerChannelName))
        // Back in the player starts ChannelListActivity with an intent and finishes the player,
        // rather than only finishing.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val back = shadowOf(player).nextStartedActivity
        assertEquals(ChannelListActivity::class.java.name, back.component?.className)
        assertTrue(player.isFinishing)

        // A new list opened with that intent returns to the Sport tab and focuses the channel that
        // was playing.
        val fresh = open(back).get()
        assertEquals(listOf("3  Sport One", "4  Sport Two"), fresh.shown())
        assertTrue(fresh.item(1).isFocused)

        // For an existing instance, the test first moves to the All tab; newIntent with the same
        // intent still brings back Sport with Sport Two focused, and starts nothing.
        list.get().tab(list.get().getString(R.string.tab_all)).performClick(); settle()
        list.newIntent(back); settle()
        assertEquals(listOf("3  Sport One", "4  Sport Two"), list.get().shown())
        assertTrue(list.get().item(1).isFocused)
        assertNull(shadowOf(list.get()).nextStartedActivity)
    }
}
