/*
 * Shows a focusable list of channel rows, each with a number, name, favorite marker and logo. Each
 * bind starts a background thread that downloads the logo and posts the bitmap, or the fallback
 * icon, back to the row while the row still shows that logo's channel. `setSelected` keeps one highlighted index and redraws only the row that
 * lost the highlight and the row that gained it. A click passes the row's index and channel to the
 * callback given to the constructor.
 */
package com.brivetor.encoderapp

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL

/**
 * Side channel list adapter.
 * Focusable items with callback-based selection.
 */
class SideChannelAdapter(
    private val channels: List<Channel>,
    private val favoriteUrls: Set<String> = emptySet(),
    private val displayNumbers: List<Int>? = null,  // optional display numbers, else position + 1
    private val onChannelClick: (index: Int, channel: Channel) -> Unit
) : RecyclerView.Adapter<SideChannelAdapter.VH>() {

    /**
     * Index of the highlighted row; -1 means no row is highlighted, and `setSelected` skips
     * notifying for negative values.
     */
    private var selectedIndex = -1

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNum: TextView = itemView.findViewById(R.id.tvSideNum)
        val tvName: TextView = itemView.findViewById(R.id.tvSideName)
        val ivLogo: ImageView = itemView.findViewById(R.id.ivSideLogo)
        val tvFav: TextView = itemView.findViewById(R.id.tvSideFav)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_side, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = channels[position]
        // Uses the `displayNumbers` entry at this position if the list has one, else position + 1;
        // with displayNumbers = [101, 205], position 1 shows 205 and position 3 shows 4.
        holder.tvNum.text = (displayNumbers?.getOrElse(position) { position + 1 } ?: (position + 1)).toString()
        holder.tvName.text = ch.name
        holder.tvFav.visibility = if (ch.url in favoriteUrls) View.VISIBLE else View.GONE
        // The number gets the highlight color only on the row whose position equals
        // `selectedIndex`, so `setSelected` must rebind a row to change its color.
        holder.tvNum.setTextColor(if (position == selectedIndex) 0xFFFFD740.toInt() else 0xFF90CAE1.toInt())

        // Logo; the tag names the logo this row wants now, so a late download for a channel the
        // row showed before is dropped.
        holder.ivLogo.tag = ch.logoUrl
        if (ch.logoUrl.isNotEmpty()) {
            holder.ivLogo.visibility = View.VISIBLE
            // The fallback icon is set before the download starts, so a recycled row does not keep
            // showing the previous channel's logo while loading.
            holder.ivLogo.setImageResource(FALLBACK_LOGO)
            // Async load
            val url = ch.logoUrl
            val img = holder.ivLogo
            // Network reading and decoding run off the main thread, and every result goes back
            // through `img.post` so the ImageView is only touched on the UI thread.
            Thread {
                try {
                    val conn = URL(url).openConnection()
                    conn.connectTimeout = 4000
                    conn.readTimeout = 4000
                    val bmp = conn.getInputStream().use { BitmapFactory.decodeStream(it) }
                    // `decodeStream` returns null when the bytes are not a decodable image, and
                    // that case shows the fallback icon like a failed connection does.
                    if (bmp != null) img.post { if (img.tag == url) img.setImageBitmap(bmp) }
                    else img.post { if (img.tag == url) img.setImageResource(FALLBACK_LOGO) }
                } catch (_: Exception) {
                    img.post { if (img.tag == url) img.setImageResource(FALLBACK_LOGO) }
                }
            }.start()
        } else {
            // No logoUrl: show default launcher icon
            holder.ivLogo.setImageResource(FALLBACK_LOGO)
            holder.ivLogo.visibility = View.VISIBLE
        }

        // Items take focus but are not selected on focus.
        // Only a click triggers the callback.
        holder.itemView.isFocusable = true
        // With focus in touch mode off, a tap fires the click listener at once instead of first
        // moving focus to the row.
        holder.itemView.isFocusableInTouchMode = false
        holder.itemView.setOnClickListener {
            onChannelClick(position, ch)
        }
    }

    override fun getItemCount() = channels.size

    /**
     * Moving the highlight from 2 to 5 sets the index to 5 and notifies rows 2 and 5; passing -1
     * only clears the old row.
     */
    fun setSelected(index: Int) {
        val old = selectedIndex
        selectedIndex = index
        if (old >= 0) notifyItemChanged(old)
        if (index >= 0) notifyItemChanged(index)
    }

    companion object {
        /** Default fallback logo — app launcher icon */
        private val FALLBACK_LOGO = R.mipmap.ic_launcher
    }
}
