/*
 * Robolectric tests of the splash screen, which the manifest declares as the only launcher
 * activity. They check that it opens MainActivity exactly once, either when its 12-second timer
 * fires or when back is pressed first. The main looper's clock is advanced with idleFor.
 */
package com.brivetor.encoderapp

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherActivityMovesOnToMainOnceWhenTheTimerFires() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless exactly one activity answers the launcher intent.
        val name = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        assertEquals(SplashActivity::class.java.name, name)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Nothing has been started at 11 seconds; the next idle reaches 12 seconds, and
        // MainActivity opens then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)

        // Back after the timer has fired starts nothing more.
        splash.onBackPressed()
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun backSkipsTheSplashAndTheTimerDoesNotOpenMainAgain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // Thirty seconds takes the clock well past the timer, but no second MainActivity is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
