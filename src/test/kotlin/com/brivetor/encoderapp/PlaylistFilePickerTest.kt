package com.brivetor.encoderapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.brivetor.encoderapp.StandIns.waitUntil
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistFilePickerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A minimal playlist with two channels, named First and Second.
     */
    private val twoChannels = "#EXTM3U\n#EXTINF:-1,First\nhttp://h/1.m3u8\n#EXTINF:-1,Second\nhttp://h/2.m3u8\n"

    /**
     * Clears the shared repository, so the channel names checked after connecting can only come
     * from this test's playlist.
     */
    @Before
    fun setUp() { ChannelRepository.channels = emptyList() }

    private fun openScreen() = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
    private fun ConnectionActivity.urlField() = findViewById<EditText>(R.id.etPlaylistUrl)
    private fun ConnectionActivity.chooseFile() = findViewById<Button>(R.id.btnPickPlaylistFile).performClick()
    /**
     * Resolves the string resource first, then waits until the latest toast shows exactly that
     * text.
     */
    private fun ConnectionActivity.awaitToast(id: Int) = getString(id).let { text -> waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text } }

    /** The list dialog of playlists found in storage, once the scan is done. */
    private fun scannedList(): AlertDialog {
        // The scan runs in the background, so the dialog counts as ready only once it is an
        // AlertDialog whose list has an adapter.
        waitUntil("the list of playlists") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Sets the modification time explicitly because the TV list is ordered by it.
     */
    private fun storageFile(path: String, text: String, modified: Long) =
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(modified) }

    @Test
    fun onAPhoneTheSystemPickersDocumentIsCopiedAndConnects() {
        val screen = openScreen()
        assertFalse(DeviceHelper.isTV(screen))
        screen.chooseFile()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picker intent is also queued as a plain started activity; dropping it here keeps the
        // later peek from mistaking it for the player.
        shadowOf(screen).nextStartedActivity

        val uri = Uri.parse("content://documents/picked")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(twoChannels.toByteArray()))
        // Delivers the picker's result, carrying the content URI whose stream was registered just
        // above.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("the file's URL in the field") { screen.urlField().text.isNotEmpty() }
        // A document from the system picker is copied under the fixed name playlist.m3u.
        val copy = File(app.filesDir, "playlists/playlist.m3u")
        assertEquals("file://${copy.absolutePath}", screen.urlField().text.toString())
        assertEquals(twoChannels, copy.readText())

        screen.findViewById<Button>(R.id.btnConnectPlaylist).performClick()
        // Connecting parses the copy in the background, so this waits until some activity has been
        // started.
        waitUntil("the player") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(PlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertEquals(listOf("First", "Second"), ChannelRepository.channels.map { it.name })
    }

    @Test
    fun onATvPlaylistsInStorageAreListedNewestFirstAndTheChosenOneFillsTheField() {
        StandIns.television()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Only the two dated 1,000,000 and 2,000,000 should be listed; the hidden folder and
        // Android/ are skipped even though their files are newer at 3,000,000.
        storageFile("Download/old.m3u", twoChannels, 1_000_000L)
        storageFile("Movies/My List.M3U8", twoChannels, 2_000_000L)
        storageFile(".hidden/secret.m3u", twoChannels, 3_000_000L)
        storageFile("Android/data/app.m3u", twoChannels, 3_000_000L)
        val screen = openScreen()
        screen.chooseFile()

        val list = scannedList()
        // Each item's text starts with the file name, and further lines follow after the first
        // newline.
        val labels = (0 until list.listView.adapter.count).map { list.listView.adapter.getItem(it).toString().substringBefore("\n") }
        // The newest comes first, and the upper-case .M3U8 extension is still accepted.
        assertEquals(listOf("My List.M3U8", "old.m3u"), labels)
        list.listView.performItemClick(null, 0, 0)
        waitUntil("the file's URL in the field") { screen.urlField().text.isNotEmpty() }
        // The space in "My List.M3U8" becomes an underscore in the copy's name, giving
        // My_List.M3U8.
        assertEquals("file://${File(app.filesDir, "playlists/My_List.M3U8").absolutePath}", screen.urlField().text.toString())
        assertEquals(screen.getString(R.string.picker_selected, "My_List.M3U8"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importRefusesTextThatIsNoPlaylistAndFilesOverTwentyMegabytes() {
        StandIns.television()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        storageFile("notes.m3u", "shopping list\nmilk\n", 2_000_000L)
        // The file is 20 × 1024 × 1024 '#' bytes plus the 8-byte header, just over 20 MiB.
        storageFile("huge.m3u", "#EXTM3U\n" + "#".repeat(20 * 1024 * 1024), 1_000_000L)
        val screen = openScreen()

        screen.chooseFile()
        // Item 0 is notes.m3u because it is newer (2,000,000 against 1,000,000), and it lacks the
        // #EXTM3U header.
        scannedList().listView.performItemClick(null, 0, 0)
        screen.awaitToast(R.string.picker_invalid)
        // The picker is opened again to choose the second file, which is at index 1.
        screen.chooseFile()
        scannedList().listView.performItemClick(null, 1, 1)
        screen.awaitToast(R.string.picker_too_large)
        assertTrue(screen.urlField().text.isEmpty())
        // Neither refusal leaves a copy behind or fills the field.
        assertFalse(File(app.filesDir, "playlists/notes.m3u").exists())
    }

    @Test
    fun aVideoChosenInTheSystemPickerIsRefusedWithoutBeingReadWhole() {
        val screen = openScreen()
        screen.chooseFile()
        val request = shadowOf(screen).nextStartedActivityForResult
        // 3L shl 30 is 3,221,225,472 bytes, produced lazily as zeros and never held in memory.
        var left = 3L shl 30 // a 3 GB video, more than the app's memory holds
        val video = object : InputStream() {
            override fun read() = if (left-- > 0) 0 else -1
            // A bulk read hands back at most what is left and returns -1 once the count reaches
            // zero.
            override fun read(b: ByteArray, off: Int, len: Int) = if (left <= 0) -1 else minOf(len.toLong(), left).toInt().also { left -= it }
        }
        val uri = Uri.parse("content://documents/video.mp4")
        shadowOf(app.contentResolver).registerInputStream(uri, video)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        screen.awaitToast(R.string.picker_too_large)
        assertTrue(screen.urlField().text.isEmpty())
    }

    @Test
    fun onATvARefusedStoragePermissionIsSaid() {
        StandIns.television()
        val screen = openScreen()
        screen.chooseFile()
        val asked = shadowOf(screen).lastRequestedPermission
        // On a TV without a grant, choosing a file asks for READ_MEDIA_AUDIO and nothing else.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), asked.requestedPermissions.toList())
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.awaitToast(R.string.picker_permission_denied)
    }
}
