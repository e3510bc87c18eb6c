package com.brivetor.encoderapp

import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * อ่านข้อความจาก URL ของรายการช่อง รองรับทั้ง http(s) และไฟล์ท้องถิ่น `file://`
 */
object PlaylistSource {

    fun isSupported(url: String): Boolean =
        url.startsWith("http://") || url.startsWith("https://") || isLocal(url)

    fun isLocal(url: String): Boolean = url.startsWith("file://")

    @Throws(IOException::class)
    fun readText(url: String): String {
        return if (isLocal(url)) {
            // A URL with no path part throws IllegalArgumentException rather than IOException.
            val path = Uri.parse(url).path ?: throw IllegalArgumentException("Bad file url")
            File(path).readText()
        } else {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // The timeouts are in milliseconds, 10 seconds to connect and 15 to read. Exceeding
            // either throws a SocketTimeoutException, which is an IOException.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = true
            // The connection is disconnected even when reading throws. The body is decoded as
            // UTF-8, the default of bufferedReader.
            try {
                conn.inputStream.bufferedReader().readText()
            } finally {
                conn.disconnect()
            }
        }
    }
}
