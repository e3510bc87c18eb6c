package com.brivetor.encoderapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, as a launcher does: the manifest's launcher activity,
 * then every activity that the one on screen opens, letting each one's timers and loads run, and
 * prints the screen that it reaches: the activity, its visible texts, an open dialog, a toast.
 * The README's start command runs it (it is not one of the tests); the licence stand-in answers.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StandIns.useLicenseServer()
        StandIns.device()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        var next: Intent? = Intent(launcher).setClassName(app.packageName, info.name)
        var activity: Activity? = null
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
            repeat(15) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            next = shadowOf(activity).nextStartedActivity
        }
        println("== screen: ${activity!!.javaClass.simpleName}")
        visibleTexts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog")
            visibleTexts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
    }

    /** The texts that [root] shows, one a line, each after the kind of view that shows it. */
    private fun visibleTexts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                val text = v.text?.toString().orEmpty().ifEmpty { v.hint?.let { "($it)" } ?: "" }
                if (text.isNotEmpty()) out += "${v.javaClass.simpleName}: $text"
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
