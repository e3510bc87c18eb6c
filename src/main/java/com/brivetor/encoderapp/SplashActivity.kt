/*
 * Plays a bundled video full-screen on a TextureView and then opens MainActivity. Playback starts
 * only once the TextureView's surface is available, and prepare happens asynchronously before the
 * video starts. The exit can come from completion, a player error, a setup exception, the Back key
 * or a delayed fallback timer, and `goToMain` lets only the first of these run. The timer first
 * fires at 12 seconds and is replaced once the player is prepared.
 */
package com.brivetor.encoderapp

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

class SplashActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Set by the first `goToMain` call so later triggers do not start MainActivity twice.
     */
    private var alreadyGone = false

    /**
     * One shared Runnable instance, so `removeCallbacks(fallback)` can cancel whichever timer is
     * pending.
     */
    private val fallback = Runnable { goToMain() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )

        // TextureView — 可直接嵌入佈局並正常繪製
        val texView = TextureView(this)
        texView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val container = FrameLayout(this)
        container.setBackgroundColor(0xFF000000.toInt())
        container.addView(texView)
        setContentView(container)

        // 12 秒保底進主頁
        handler.postDelayed(fallback, 12000L)

        texView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // The Surface is kept in a field so `goToMain` and `onDestroy` can release it.
                surface = Surface(st)
                playVideo(surface!!)
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets TextureView release the SurfaceTexture itself when it is
            // destroyed.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    private fun playVideo(sf: Surface) {
        try {
            val afd = resources.openRawResourceFd(R.raw.splash)
            val mp = MediaPlayer()

            // 先設 Surface，再設 DataSource
            mp.setSurface(sf)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()

            mp.isLooping = false

            // 明確設音軌與音量
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mp.setVolume(1.0f, 1.0f)

            mp.setOnPreparedListener { m ->
                handler.removeCallbacks(fallback)
                m.start()
                // 影片長度再加 3s 後切走，長度未知時 10s
                val dur = try { m.duration } catch (_: Exception) { 0 }
                // A duration of 8000 ms gives a delay of 11000 ms; a duration of 500 ms or less,
                // including 0 from a failed query, counts as unknown.
                val delay = if (dur > 500) dur.toLong() + 3000L else 10000L
                handler.postDelayed(fallback, delay)
            }

            mp.setOnCompletionListener {
                handler.removeCallbacks(fallback)
                goToMain()
            }

            mp.setOnErrorListener { _, what, extra ->
                Log.w("Splash", "MP error what=$what extra=$extra")
                handler.removeCallbacks(fallback)
                goToMain()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }

            mp.prepareAsync()
            mediaPlayer = mp

        } catch (e: Exception) {
            Log.e("Splash", "playVideo failed: ${e.message}")
            // Any failure while opening the raw resource or setting up the player skips the video
            // and goes straight to the main screen.
            goToMain()
        }
    }

    private fun goToMain() {
        if (alreadyGone) return
        alreadyGone = true
        // Cancels the timer here too, so the Back key or a player callback leaves no pending
        // fallback behind.
        handler.removeCallbacks(fallback)
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (_: Exception) {}
        try { surface?.release() } catch (_: Exception) {}
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back in MainActivity does not
        // return to it.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers the case where the activity is destroyed without `goToMain` having run, so the
        // timer cannot fire afterwards.
        handler.removeCallbacks(fallback)
        try { mediaPlayer?.release() } catch (_: Exception) {}
        try { surface?.release() } catch (_: Exception) {}
    }

    // Back 鍵跳過開場，直接進主頁
    override fun onBackPressed() { goToMain() }
}
