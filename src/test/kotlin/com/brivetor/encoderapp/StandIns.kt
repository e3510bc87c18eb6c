package com.brivetor.encoderapp

import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-ins of stubs/ once for the whole test JVM (their addresses are kept in system
 * properties, which outlive Robolectric's sandboxes), and waits on the app's background work.
 */
object StandIns {

    /** The folder that the encoder stand-in serves on 127.0.0.1:9000. */
    val encoderDir: File
        get() = File(System.getProperty("test.encoder.dir") ?: run {
            val dir = File("target/encoder").apply { deleteRecursively(); mkdirs() }
            start(9000, "bash", "stubs/encoder.sh", dir.path)
            System.setProperty("test.encoder.dir", dir.path)
            dir.path
        })

    /** Writes [name] into the encoder's folder. */
    fun serve(name: String, text: String) = File(encoderDir, name).writeText(text)

    /** Points the app at a licence stand-in that refuses with [message] (its own when empty). */
    fun useLicenseServer(message: String = "") {
        val key = "test.license.$message"
        val url = System.getProperty(key) ?: run {
            val port = ServerSocket(0).use { it.localPort }
            start(port, "python3", "stubs/license_server.py", "$port", message)
            "http://127.0.0.1:$port".also { System.setProperty(key, it) }
        }
        System.setProperty("encoderapp.license_server", url)
    }

    /** Points the app at a port where nothing answers. */
    fun useNoLicenseServer() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("encoderapp.license_server", "http://127.0.0.1:$port")
    }

    private fun start(port: Int, vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        waitUntil("port $port") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /** What every device has: an ANDROID_ID, which the licence calls send. */
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
    }

    /** Makes the device an Android TV (television UI mode, leanback), used with a D-pad: not in touch mode. */
    fun television() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }

    /** Runs the main looper's due work until [done] holds, while background threads go on. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
