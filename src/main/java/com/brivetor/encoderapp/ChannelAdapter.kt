/*
 * Binds channels into RecyclerView rows that show a number, a name and a logo, and reports clicks
 * through onChannelClick. Each logo cache miss starts its own download thread. Bitmaps go into a
 * shared access-ordered map capped at 100, and mainHandler applies them on the main thread. Each
 * holder keeps the URL it last requested in loadingUrl, so results for a row that has since been
 * rebound are dropped. Every row always shows an image, using the fallback icon while loading,
 * without a logo, or on failure.
 */
package com.brivetor.encoderapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.util.Collections

class ChannelAdapter(
    private val channels: List<Channel>,
    private val displayNumbers: List<Int>? = null,
    private val onChannelClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    // LRU cache ขนาดจำกัด (สูงสุด 100 รูป)
    private val logoCache = Collections.synchronizedMap(
        object : LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
            // Access order (third constructor argument true) makes this drop the least recently
            // used bitmap as soon as a 101st entry is inserted.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) = size > 100
        }
    )
    /**
     * Download threads post their view updates here, because views may only be changed on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    inner class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvChannelName)
        val ivIcon: ImageView = view.findViewById(R.id.ivChannelIcon)
        // URL this row is currently waiting for; empty means no logo is expected, so any late
        // download result is ignored.
        var loadingUrl: String = ""
    }

    companion object {
        // รูป fallback เมื่อไม่มีหรือโหลด logo ไม่ได้
        private val FALLBACK_LOGO = R.mipmap.ic_launcher
        private const val FOCUS_SCALE = 1.06f
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        // Uses the caller's number for this position when given and in range, otherwise the
        // 1-based position; e.g. position 4 without displayNumbers shows 5.
        val displayNum = displayNumbers?.getOrNull(position) ?: (position + 1)
        holder.tvName.text = "${displayNum}  ${channel.name}"

        if (channel.logoUrl.isNotEmpty()) {
            holder.ivIcon.visibility = View.VISIBLE
            holder.loadingUrl = channel.logoUrl

            // ตรวจ cache ก่อน ไม่ต้องโหลดซ้ำ
            val cached = logoCache[channel.logoUrl]
            if (cached != null) {
                holder.ivIcon.setImageBitmap(cached)
            } else {
                // แสดง fallback ระหว่างโหลดรูป เพื่อให้มีภาพตั้งต้นเสมอ
                holder.ivIcon.setImageResource(FALLBACK_LOGO)
                val url = channel.logoUrl
                // Each cache miss starts a new thread, so the same URL can be fetched again until
                // a first download is stored in logoCache.
                Thread {
                    try {
                        val conn = URL(url).openConnection()
                        conn.connectTimeout = 6_000
                        conn.readTimeout = 6_000
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                        // decodeStream yields null for data it cannot decode as an image; the else
                        // branch then shows the fallback.
                        val bmp = conn.getInputStream().use { BitmapFactory.decodeStream(it) }
                        if (bmp != null) {
                            logoCache[url] = bmp
                            mainHandler.post {
                                // Skips the update if the holder was rebound to another logo while
                                // this download ran.
                                if (holder.loadingUrl == url) {
                                    holder.ivIcon.setImageBitmap(bmp)
                                    holder.ivIcon.visibility = View.VISIBLE
                                }
                            }
                        } else {
                            mainHandler.post {
                                if (holder.loadingUrl == url) {
                                    holder.ivIcon.setImageResource(FALLBACK_LOGO)
                                    holder.ivIcon.visibility = View.VISIBLE
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // ดาวน์โหลดล้มเหลว → ใช้รูป fallback แทน ไม่ให้ช่อง "หาย"
                        mainHandler.post {
                            if (holder.loadingUrl == url) {
                                holder.ivIcon.setImageResource(FALLBACK_LOGO)
                                holder.ivIcon.visibility = View.VISIBLE
                            }
                        }
                    }
                }.start()
            }
        } else {
            // ไม่มี logo → แสดงรูป fallback ให้เห็นเสมอ
            holder.loadingUrl = ""
            holder.ivIcon.setImageResource(FALLBACK_LOGO)
            holder.ivIcon.visibility = View.VISIBLE
        }

        // Smooth focus zoom
        holder.itemView.setOnClickListener { onChannelClick(channel) }
        // A focused row grows to FOCUS_SCALE (6%) and lifts 8 units over 150 ms; losing focus
        // restores scale 1 and zero elevation.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) FOCUS_SCALE else 1f)
                .scaleY(if (hasFocus) FOCUS_SCALE else 1f)
                .translationZ(if (hasFocus) 8f else 0f)
                .setDuration(150)
                .start()
        }
        // Rows take focus from key navigation, which triggers the zoom, but not from touch.
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = false
    }

    override fun getItemCount() = channels.size
}
