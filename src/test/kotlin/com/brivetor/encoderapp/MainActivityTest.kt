/*
 * Robolectric tests cover MainActivity's terms gate, language choice and what follows once terms
 * are accepted and a licence key is saved. After the key check it goes to LicenseActivity,
 * ConnectionActivity or PlayerActivity. It can also show an error dialog when saved sources fail
 * to load. startBehindTheGate() seeds the agreement flag and key, then waits for whichever outcome
 * comes first. Each test resets ChannelRepository, because MainActivity reads it to decide whether
 * to play at once.
 */
package com.brivetor.encoderapp

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.brivetor.encoderapp.StandIns.waitUntil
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Peeks without consuming, so a test can still take the same intent with nextStartedActivity;
     * null means no screen was started.
     */
    private fun nextScreen(activity: MainActivity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    @Before
    fun reset() { ChannelRepository.channels = emptyList(); StandIns.device() }

    /** Terms accepted and a key saved: MainActivity checks the key, then goes on. */
    private fun startBehindTheGate(): MainActivity {
        prefs(MainActivity.PREFS_NAME).edit().putBoolean(MainActivity.KEY_AGREED, true).apply()
        prefs(LicenseActivity.PREFS_LICENSE).edit().putString(LicenseActivity.KEY_LICENSE, "ABCDEF123456").apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the next screen") { nextScreen(main) != null || ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog && it.isShowing } }
        return main
    }

    @Test
    fun termsGateRemembersAcceptAndGoesOnToTheLicenceScreen() {
        // Leaving touch mode lets focus move as with a remote. DPAD_UP from the terms scroll view
        // moves focus to the Thai language button.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(first.getString(R.string.terms_title), first.findViewById<TextView>(R.id.tvTermsTitle).text)
        val svTerms = first.findViewById<ScrollView>(R.id.svTerms)
        assertTrue(svTerms.requestFocus())
        svTerms.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(first.findViewById<View>(R.id.btnLangTh).isFocused)

        // Accept stores KEY_AGREED and moves on to LicenseActivity.
        first.findViewById<Button>(R.id.btnAccept).performClick()
        assertTrue(prefs(MainActivity.PREFS_NAME).getBoolean(MainActivity.KEY_AGREED, false))
        assertEquals(LicenseActivity::class.java.name, nextScreen(first))

        // A second launch skips the terms layout entirely, so tvTermsTitle does not exist.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(again.findViewById<View>(R.id.tvTermsTitle))
        assertEquals(LicenseActivity::class.java.name, nextScreen(again))
    }

    @Test
    fun rejectOnTheTvTermsScreenClosesTheApp() {
        StandIns.television()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(DeviceHelper.isTV(main))
        // Reject finishes the app without storing agreement or starting anything.
        main.findViewById<Button>(R.id.btnReject).performClick()
        assertTrue(main.isFinishing)
        assertNull(nextScreen(main))
        assertFalse(prefs(MainActivity.PREFS_NAME).getBoolean(MainActivity.KEY_AGREED, false))
    }

    @Test
    fun choosingALanguageSavesItAndBringsTheTermsBackInIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The chosen language is saved at once, but the texts change only after the activity is
        // recreated.
        controller.get().findViewById<TextView>(R.id.btnLangEn).performClick()
        assertEquals("en", LocaleHelper.getSaved(app))
        controller.recreate()
        assertEquals("Terms of Use", controller.get().findViewById<TextView>(R.id.tvTermsTitle).text)
        assertEquals("Accept", controller.get().findViewById<Button>(R.id.btnAccept).text)

        controller.get().findViewById<TextView>(R.id.btnLangZh).performClick()
        controller.recreate()
        assertEquals("zh", LocaleHelper.getSaved(app))
        assertEquals("使用条款", controller.get().findViewById<TextView>(R.id.tvTermsTitle).text)
    }

    @Test
    fun savedKeyThatTheServerCallsExpiredIsClearedAndTheLicenceScreenOpens() {
        // A server answer of "License expired" clears the saved key and keeps it as
        // KEY_LAST_LICENSE, which LicenseActivity later tries again.
        StandIns.useLicenseServer("License expired")
        val main = startBehindTheGate()
        assertEquals(LicenseActivity::class.java.name, nextScreen(main))
        val lic = prefs(LicenseActivity.PREFS_LICENSE)
        assertEquals("", lic.getString(LicenseActivity.KEY_LICENSE, ""))
        assertEquals("ABCDEF123456", lic.getString(LicenseActivity.KEY_LAST_LICENSE, ""))
    }

    @Test
    fun savedKeyIsKeptWhenTheServerRefusesOtherwiseOrDoesNotAnswer() {
        // Both a plain refusal and no server at all leave the key in place; with no saved sources
        // the next screen is ConnectionActivity. The two runs share the same preferences.
        for (server in listOf({ StandIns.useLicenseServer() }, { StandIns.useNoLicenseServer() })) {
            server()
            val main = startBehindTheGate()
            assertEquals(ConnectionActivity::class.java.name, nextScreen(main))
            assertEquals("ABCDEF123456", prefs(LicenseActivity.PREFS_LICENSE).getString(LicenseActivity.KEY_LICENSE, ""))
        }
    }

    @Test
    fun resumePlaysTheLastChannelOrLoadsSavedSourcesOrAsksForThem() {
        StandIns.useLicenseServer()
        // With channels already loaded and KEY_LAST_CHANNEL = 2, the player starts at index 2
        // without loading anything.
        ChannelRepository.channels = listOf("A", "B", "C").map { Channel(it, "http://h/$it", ChannelType.HLS) }
        prefs(MainActivity.PREFS_NAME).edit().putInt(MainActivity.KEY_LAST_CHANNEL, 2).apply()
        var next = shadowOf(startBehindTheGate()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component?.className)
        assertEquals(2, next.getIntExtra(PlayerActivity.EXTRA_CHANNEL_INDEX, -1))

        ChannelRepository.channels = emptyList()
        StandIns.serve("channel_list.m3u8", "#EXTM3U\n#EXTINF:-1,Enc One\nhttp://127.0.0.1:9000/1.m3u8\n")
        StandIns.serve("extra.m3u", "#EXTM3U\n#EXTINF:-1,Extra\nhttp://h/extra\n")
        // KEY_LAST_CHANNEL is still 2 here, yet with only two channels loaded the player gets
        // index 0. The extra playlist is placed before the encoder's channels.
        prefs(MainActivity.PREFS_NAME).edit().putString(MainActivity.KEY_IP, "127.0.0.1")
            .putString("extra_playlist_urls", "http://127.0.0.1:9000/extra.m3u").apply()
        next = shadowOf(startBehindTheGate()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component?.className)
        assertEquals(0, next.getIntExtra(PlayerActivity.EXTRA_CHANNEL_INDEX, -1))
        assertEquals(listOf("Extra", "Enc One"), ChannelRepository.channels.map { it.name })

        ChannelRepository.channels = emptyList()
        // A file URL that cannot be read starts no screen and shows connection_error_message; its
        // positive button finishes MainActivity once the looper runs.
        prefs(MainActivity.PREFS_NAME).edit().clear().putString(MainActivity.KEY_PLAYLIST_URL, "file:///no/such/list.m3u").apply()
        val failed = startBehindTheGate()
        assertNull(nextScreen(failed))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(failed.getString(R.string.connection_error_message), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(failed.isFinishing)

        // With no saved source at all, the user is sent to ConnectionActivity to add one.
        prefs(MainActivity.PREFS_NAME).edit().clear().apply()
        assertEquals(ConnectionActivity::class.java.name, nextScreen(startBehindTheGate()))
    }
}
