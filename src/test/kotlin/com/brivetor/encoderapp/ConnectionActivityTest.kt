/*
 * Robolectric tests cover ConnectionActivity's three ways in: encoder IPs loaded as HLS or UDP,
 * and a playlist given as an http link or a file URL. Input errors appear on the fields, and a
 * load ends by starting PlayerActivity at index 0 with ChannelRepository filled. playerIndex()
 * waits for that start, because loading finishes off the click call. The last test shows that
 * results arriving after the screen is destroyed start nothing and fill nothing.
 */
package com.brivetor.encoderapp

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.brivetor.encoderapp.StandIns.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionActivityTest {

    @Before
    fun setUp() { ChannelRepository.channels = emptyList() }

    private fun ConnectionActivity.field(id: Int) = findViewById<EditText>(id)
    private fun ConnectionActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /** Waits for the player that [screen] opens and returns the index it was given. */
    private fun playerIndex(screen: ConnectionActivity): Int {
        waitUntil("the player") { shadowOf(screen).peekNextStartedActivity() != null }
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component?.className)
        return next.getIntExtra(PlayerActivity.EXTRA_CHANNEL_INDEX, -1)
    }

    @Test
    fun connectsToOneOrMoreEncodersAndMergesTheirChannels() {
        StandIns.serve("channel_list.m3u8", "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:9000/1.m3u8\n#EXTINF:-1,Two\nhttp://127.0.0.1:9000/2.m3u8\n")
        StandIns.serve("udp_channel_list", "News udp://239.0.0.1:1234\nSport udp://239.0.0.2:1234\n")
        val screen = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        screen.click(R.id.btnConnectHls)
        assertEquals(screen.getString(R.string.err_ip_required), screen.field(R.id.etIp).error)
        screen.field(R.id.etIp).setText("300.1.1.1")
        screen.click(R.id.btnConnectHls)
        assertEquals(screen.getString(R.string.err_ip_invalid), screen.field(R.id.etIp).error)

        screen.field(R.id.etIp).setText("127.0.0.1")
        // Both fields point at the same host, yet "One" and "Two" appear once each, so the same
        // channels from two encoders are not repeated.
        screen.field(R.id.etIp2).setText("127.0.0.1")
        screen.click(R.id.btnConnectHls)
        assertEquals(0, playerIndex(screen))
        assertEquals(listOf("One", "Two"), ChannelRepository.channels.map { it.name })

        val again = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        // A new screen shows the saved address only in this masked form as the hint.
        assertEquals("127.xxx.x.xxx", again.field(R.id.etIp).hint)
        // Connecting UDP with an empty field uses the saved address, and its channels are appended
        // after the HLS ones already in the repository instead of replacing them.
        again.click(R.id.btnConnectUdp)
        assertEquals(0, playerIndex(again))
        assertEquals(listOf("One", "Two", "News", "Sport"), ChannelRepository.channels.map { it.name })
        assertEquals(ChannelType.UDP, ChannelRepository.channels.last().type)
    }

    @Test
    fun opensAPlaylistLinkOrFileAndRefusesOtherLinks() {
        val screen = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        screen.click(R.id.btnConnectPlaylist)
        // Playlist validation matches the settings dialog: empty gives err_url_required, and a
        // non-http scheme gives err_url_http.
        assertEquals(screen.getString(R.string.err_url_required), screen.field(R.id.etPlaylistUrl).error)
        screen.field(R.id.etPlaylistUrl).setText("ftp://example.org/list.m3u")
        screen.click(R.id.btnConnectPlaylist)
        assertEquals(screen.getString(R.string.err_url_http), screen.field(R.id.etPlaylistUrl).error)

        val file = File.createTempFile("list", ".m3u").apply {
            writeText("#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://logo/a.png\" group-title=\"News\",Thai PBS\nhttp://h/a.m3u8\n" +
                "#EXTINF:-1 group-title=\"Sport\",Sport 1\nhttp://h/b.m3u8\n")
        }
        screen.field(R.id.etPlaylistUrl).setText("file://${file.absolutePath}")
        screen.click(R.id.btnConnectPlaylist)
        assertEquals(0, playerIndex(screen))
        // A file URL is read directly, and logo and group-title from #EXTINF end up in each
        // Channel.
        assertEquals(listOf(Channel("Thai PBS", "http://h/a.m3u8", ChannelType.HLS, "http://logo/a.png", "News"),
            Channel("Sport 1", "http://h/b.m3u8", ChannelType.HLS, "", "Sport")), ChannelRepository.channels)

        StandIns.serve("link.m3u", "#EXTM3U\n#EXTINF:-1,From link\nhttp://h/link.m3u8\n")
        val byLink = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        byLink.field(R.id.etPlaylistUrl).setText("http://127.0.0.1:9000/link.m3u")
        byLink.click(R.id.btnConnectPlaylist)
        assertEquals(0, playerIndex(byLink))
        // A playlist connect replaces the repository, leaving only "From link", and the field's
        // earlier error is cleared.
        assertEquals(listOf("From link"), ChannelRepository.channels.map { it.name })
        assertNull(byLink.field(R.id.etPlaylistUrl).error)
    }

    @Test
    fun leftWhileTheEncodersLoadTheScreenOpensNothingAfterwards() {
        StandIns.serve("channel_list.m3u8", "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:9000/1.m3u8\n")
        val controller = Robolectric.buildActivity(ConnectionActivity::class.java).setup()
        val screen = controller.get()
        screen.field(R.id.etIp).setText("127.0.0.1")
        screen.click(R.id.btnConnectHls)
        // The activity is destroyed while the encoder list is still loading; one second of real
        // time lets the background work finish, and idle() runs whatever it posted.
        controller.pause().stop().destroy()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(screen).nextStartedActivity)
        // The late result neither starts the player nor fills the repository.
        assertEquals(emptyList<Channel>(), ChannelRepository.channels)
    }
}
