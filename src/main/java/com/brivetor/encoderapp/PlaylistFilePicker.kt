package com.brivetor.encoderapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ตัวเลือกไฟล์ playlist ที่ใช้งานได้บนทั้งมือถือและ Android TV
 *
 * ลำดับการทำงาน:
 *  - TV:      เปิดรายการไฟล์ .m3u ที่สแกนเจอในเครื่องทันที
 *  - มือถือ:  ใช้ Storage Access Framework (ACTION_OPEN_DOCUMENT / GET_CONTENT)
 *             ถ้าเปิดตัวเลือกของระบบไม่ได้ จะพับมาใช้รายการไฟล์ในเครื่อง
 *
 * ไฟล์ทั้งหมดถูกคัดลอกเข้าที่เก็บของแอป
 */
class PlaylistFilePicker(private val activity: AppCompatActivity) {

    /**
     * Main dispatcher, so code after each withContext touches dialogs and toasts on the UI thread;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Each call to pick replaces this, so a result that arrives later goes to the most recent
     * caller.
     */
    private var onPicked: ((String) -> Unit)? = null

    // นามสกุล playlist ที่ถือว่าใช้ได้
    private val extensions = listOf(".m3u", ".m3u8")

    // ── ตัวขอ URI แบบ SAF ─────────────────────────────────────────────────────
    private val openDocumentLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri -> uri?.let { importFromUri(it) } }

    // fallback เมื่อไม่มีแอปรองรับ OpenDocument
    private val getContentLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri -> uri?.let { importFromUri(it) } }

    /**
     * A refusal only shows a toast; the callback is not invoked.
     */
    private val permissionLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                scanAndShowList()
            } else {
                toast(activity.getString(R.string.picker_permission_denied))
            }
        }

    /** เปิดตัวเลือกไฟล์ตามชนิดเครื่อง แล้วเรียก [callback] ด้วย playlistUrl แบบ file:// เมื่อเลือกได้ */
    fun pick(callback: (String) -> Unit) {
        // Stored before launching because every route delivers its result asynchronously.
        onPicked = callback
        if (DeviceHelper.isTV(activity)) {
            // แสดงรายการไฟล์ที่สแกนเจอในเครื่อง
            startBuiltInBrowser()
        } else {
            // ถ้าเปิดตัวเลือกของระบบไม่ได้ ใช้รายการไฟล์ในเครื่องแทน
            if (!launchSystemPicker()) startBuiltInBrowser()
        }
    }

    private fun launchSystemPicker(): Boolean {
        return try {
            openDocumentLauncher.launch(arrayOf("*/*"))
            true
        } catch (_: ActivityNotFoundException) {
            try {
                getContentLauncher.launch("*/*")
                true
            } catch (_: ActivityNotFoundException) {
                false
            }
        }
    }

    // ── ตัวเรียกดูไฟล์ที่สแกนเจอในเครื่อง (ทางสำรอง / ค่าหลักบน TV) ──────────

    private fun startBuiltInBrowser() {
        // On API 33 and later READ_EXTERNAL_STORAGE no longer grants file access, so the
        // media-audio permission is requested instead.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            scanAndShowList()
        } else {
            permissionLauncher.launch(permission)
        }
    }

    private fun scanAndShowList() {
        // Not cancelable, so the user cannot act until the scan finishes and this dialog is
        // dismissed.
        val progress = AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.picker_scanning))
            .setCancelable(false)
            .show()

        scope.launch {
            val files = withContext(Dispatchers.IO) { scanPlaylistFiles() }
            progress.dismiss()
            // Skips the result dialog if the activity closed during the scan, since showing it on
            // a finishing window would fail.
            if (activity.isFinishing) return@launch

            val builder = AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.picker_title))
                .setNeutralButton(activity.getString(R.string.picker_open_file_manager)) { _, _ ->
                    if (!launchSystemPicker()) {
                        toast(activity.getString(R.string.picker_no_file_manager))
                    }
                }
                .setNegativeButton(activity.getString(R.string.btn_cancel), null)

            // With no files the dialog shows only a message plus the two buttons.
            if (files.isEmpty()) {
                builder.setMessage(activity.getString(R.string.picker_not_found))
            } else {
                // Each label shows the name above the folder. The labels keep the order of files,
                // so the tapped index maps straight back to its File.
                val labels = files.map { "${it.name}\n${it.parent}" }.toTypedArray()
                builder.setItems(labels) { _, index -> importFromFile(files[index]) }
            }
            builder.show()
        }
    }

    /** สแกนหาไฟล์ .m3u/.m3u8 ใต้ storage ภายใน + การ์ด SD ที่ติดอยู่ (ล่าสุดมาก่อน) */
    private fun scanPlaylistFiles(): List<File> {
        // A set, so a directory reached twice is scanned once.
        val roots = mutableSetOf<File>()
        roots += Environment.getExternalStorageDirectory()
        File("/storage").listFiles()?.forEach { dir ->
            // การ์ด SD / USB ที่ติดอยู่ใต้ /storage
            if (dir.isDirectory && dir.canRead() && dir.name != "self" && dir.name != "emulated") {
                roots += dir
            }
        }

        val found = mutableListOf<File>()
        roots.forEach { collectPlaylists(found, it, depth = 0) }
        // Newest first by modification time.
        return found.sortedByDescending { it.lastModified() }
    }

    private fun collectPlaylists(out: MutableList<File>, dir: File, depth: Int) {
        // Roots are depth 0, so directories down to depth 5 are listed and their subfolders at
        // depth 6 return at once. Scanning stops everywhere once 200 files are collected.
        if (depth > MAX_SCAN_DEPTH || out.size >= MAX_SCAN_RESULTS) return
        // Unreadable or denied directories yield null and are skipped silently.
        val children = try { dir.listFiles() } catch (_: SecurityException) { null } ?: return
        for (child in children) {
            if (out.size >= MAX_SCAN_RESULTS) return
            // Hidden files and folders are ignored.
            if (child.name.startsWith(".")) continue
            if (child.isDirectory) {
                // ข้ามโฟลเดอร์ Android
                if (child.name == "Android") continue
                collectPlaylists(out, child, depth + 1)
            } else if (extensions.any { child.name.lowercase().endsWith(it) } && child.canRead()) {
                out.add(child)
            }
        }
    }

    // ── นำเข้า / คัดลอก ───────────────────────────────────────────────────────

    private fun importFromUri(uri: Uri) {
        // Used when the provider reports no display name.
        val displayName = queryDisplayName(uri) ?: "playlist.m3u"
        // Passed as a lambda so the stream is opened on the IO thread inside importStream.
        importStream(displayName) { activity.contentResolver.openInputStream(uri) }
    }

    private fun importFromFile(file: File) {
        importStream(file.name) { file.inputStream() }
    }

    /**
     * อ่านไฟล์ [open] → ตรวจว่าเป็น playlist → คัดลอกเข้าที่เก็บของแอป
     * → คืน URL แบบ file:// ผ่าน [onPicked]
     */
    private fun importStream(displayName: String, open: () -> InputStream?) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    // A provider that returns no stream becomes a read failure.
                    val input = open() ?: run {
                        return@withContext Result.failure<File>(
                            IllegalStateException(activity.getString(R.string.picker_read_failed))
                        )
                    }
                    // Reading stops just past the limit, so an oversized file is rejected without
                    // being loaded whole into memory.
                    val bytes = input.use { s ->
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        // The loop runs while at most 20,971,520 bytes are buffered. A file of
                        // exactly that size reads to EOF and passes, while a larger one stops
                        // after at most one more buffer and fails the check below.
                        while (out.size() <= MAX_FILE_BYTES) { val n = s.read(buf); if (n < 0) break; out.write(buf, 0, n) }
                        out.toByteArray()
                    }
                    if (bytes.size > MAX_FILE_BYTES) {
                        return@withContext Result.failure<File>(
                            IllegalStateException(activity.getString(R.string.picker_too_large))
                        )
                    }
                    // Malformed UTF-8 sequences are replaced rather than raising an error.
                    val text = String(bytes, Charsets.UTF_8)
                    if (!looksLikeM3u(text)) {
                        return@withContext Result.failure<File>(
                            IllegalStateException(activity.getString(R.string.picker_invalid))
                        )
                    }

                    // คัดลอกเข้าที่เก็บของแอป
                    val dir = File(activity.filesDir, "playlists").apply { mkdirs() }
                    // Anything other than ASCII letters, digits, dot, underscore, hyphen or the
                    // Thai range becomes "_", so "My List (1).m3u" becomes "My_List__1_.m3u" and
                    // no slash can leave the directory.
                    val safeName = displayName.replace(Regex("[^A-Za-z0-9._\\-ก-๙]"), "_")
                    // "chan.txt" is saved as "chan.txt.m3u".
                    val finalName = if (extensions.any { safeName.lowercase().endsWith(it) }) {
                        safeName
                    } else {
                        "$safeName.m3u"
                    }
                    val dest = File(dir, finalName)
                    // An existing file with the same name is overwritten, so re-importing replaces
                    // the old copy.
                    dest.writeBytes(bytes)
                    Result.success(dest)
                } catch (ex: Exception) {
                    Result.failure(ex)
                }
            }

            result
                .onSuccess { file ->
                    toast(activity.getString(R.string.picker_selected, file.name))
                    onPicked?.invoke("file://${file.absolutePath}")
                }
                .onFailure { ex ->
                    toast(ex.message ?: activity.getString(R.string.picker_read_failed))
                }
        }
    }

    /** playlist ขึ้นต้นด้วย #EXTM3U, มี #EXTINF หรือมีบรรทัด URL สตรีมอยู่ข้างใน */
    private fun looksLikeM3u(text: String): Boolean {
        // The byte-order mark and leading whitespace are removed before checking the header;
        // #EXTINF is searched anywhere in the text.
        val head = text.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        if (head.startsWith("#EXTM3U", ignoreCase = true)) return true
        if (text.contains("#EXTINF", ignoreCase = true)) return true
        // ทางสำรอง: มีบรรทัด URL สตรีมก็ถือว่าใช้ได้
        return text.lineSequence().any { line ->
            val l = line.trim().lowercase()
            // One line starting with any of these schemes is enough, compared in lowercase.
            l.startsWith("http://") || l.startsWith("https://") ||
                l.startsWith("udp://") || l.startsWith("rtp://") || l.startsWith("rtsp://")
        }
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            // Reads the display name from the first row; an empty cursor or any exception yields
            // null.
            activity.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Exception) {
            null
        }
    }

    private fun toast(msg: String) =
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

    companion object {
        /** เพดานขนาดไฟล์ playlist (20MB) */
        private const val MAX_FILE_BYTES = 20L * 1024 * 1024
        private const val MAX_SCAN_DEPTH = 5
        // Shared cap for the whole scan across all roots, not per directory.
        private const val MAX_SCAN_RESULTS = 200
    }
}
