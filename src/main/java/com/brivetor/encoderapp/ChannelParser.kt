/*
 * Turns raw playlist text into Channel lists. parseM3U8 keeps network stream entries, while
 * parseUdpList picks the UDP M3U path or the plain-text path depending on the content. Every path
 * first removes NUL characters, trims lines and drops blank ones. The M3U walkers then carry
 * metadata from an #EXTINF line to the next URL line, and clear it after each URL so it never
 * attaches to a later entry.
 */
package com.brivetor.encoderapp

object ChannelParser {

    fun parseM3U8(raw: String, @Suppress("UNUSED_PARAMETER") baseIp: String, @Suppress("UNUSED_PARAMETER") basePort: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = raw.replace("\u0000", "").lines().map { it.trim() }.filter { it.isNotEmpty() }

        var currentName: String? = null
        var currentLogo: String = ""
        var currentGroup: String = ""

        for (line in lines) {
            // Lines that match no branch, such as other # tags, fall through without clearing
            // pending metadata.
            when {
                line.startsWith("#EXTM3U") -> Unit
                // Metadata is only held here, so a second #EXTINF before any URL overwrites the
                // first.
                line.startsWith("#EXTINF:") -> {
                    val logoMatch = Regex("tvg-logo=\"([^\"]+)\"").find(line)
                    currentLogo = logoMatch?.groupValues?.get(1) ?: ""

                    val groupMatch = Regex("group-title=\"([^\"]*)\"").find(line)
                    // A missing or blank group-title falls back to the fixed default group, for
                    // example group-title="  " trims to empty, then becomes null, then the
                    // default.
                    currentGroup = groupMatch?.groupValues?.get(1)?.trim()?.ifEmpty { null } ?: "ทั่วไป"

                    // The title is whatever follows the last comma, so `#EXTINF:-1
                    // tvg-logo="a.png",News, Live` yields "Live".
                    currentName = line.substringAfterLast(",").trim().ifEmpty { "ช่องไม่ทราบชื่อ" }
                }
                (line.startsWith("http://") || line.startsWith("https://") ||
                 line.startsWith("rtsp://") || line.startsWith("rtmp://")) -> {
                    // A URL with no preceding #EXTINF is numbered by position, so the third kept
                    // channel gets number 3. All four schemes are stored as HLS.
                    channels.add(Channel(currentName ?: "ช่อง ${channels.size + 1}", line, ChannelType.HLS, currentLogo, currentGroup))
                    currentName = null
                    currentLogo = ""
                    currentGroup = ""
                }
                (line.startsWith("udp://") || line.startsWith("rtp://")) -> {
                    // Skip raw UDP in playlist, dropping its pending metadata
                    currentName = null
                    currentLogo = ""
                    currentGroup = ""
                }
            }
        }
        return channels
    }

    fun parseUdpList(raw: String): List<Channel> {
        val cleaned = raw.replace("\u0000", "").trim()
        // The content counts as M3U if it starts with #EXTM3U or contains #EXTINF anywhere;
        // everything else goes to the plain-text parser.
        if (cleaned.startsWith("#EXTM3U") || cleaned.contains("#EXTINF")) {
            return parseUdpM3U(cleaned)
        }
        return parseUdpPlainText(cleaned)
    }

    private fun parseUdpM3U(raw: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = raw.lines().map { it.trim() }.filter { it.isNotEmpty() }
        var pendingName: String? = null
        for (line in lines) {
            when {
                line.startsWith("#EXTM3U") -> Unit
                line.startsWith("#EXTINF:") -> {
                    // An empty title becomes null, so the UDP line that follows gets the numbered
                    // fallback name.
                    pendingName = line.substringAfterLast(",").trim().ifEmpty { null }
                }
                line.startsWith("udp://") || line.startsWith("rtp://") -> {
                    val name = pendingName ?: "UDP ช่อง ${channels.size + 1}"
                    channels.add(Channel(name, line, ChannelType.UDP))
                    pendingName = null
                }
                // Network URLs are not kept here, but they consume the pending name so it cannot
                // attach to the next UDP line.
                line.startsWith("http://") || line.startsWith("https://") || line.startsWith("rtsp://") || line.startsWith("rtmp://") -> {
                    pendingName = null
                }
            }
        }
        return channels
    }

    private fun parseUdpPlainText(raw: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = raw.lines().map { it.trim() }.filter { it.isNotEmpty() }

        for (line in lines) {
            // Comment lines and lines that look like JSON objects or arrays are ignored entirely.
            if (line.startsWith("#") || line.startsWith("{") || line.startsWith("[")) continue

            val udpMatch = Regex("(udp://[^\\s]+|rtp://[^\\s]+)").find(line)
            if (udpMatch != null) {
                val url = udpMatch.value
                val name = line.substringBefore(url).trim().removeSuffix(",").trim().ifEmpty {
                    "UDP ช่อง ${channels.size + 1}"
                }
                channels.add(Channel(name, url, ChannelType.UDP))
                continue
            }

            if (line.contains(",")) {
                val parts = line.split(",", limit = 2)
                if (parts.size == 2 && (parts[1].trim().startsWith("udp://") || parts[1].trim().startsWith("rtp://"))) {
                    channels.add(Channel(parts[0].trim(), parts[1].trim(), ChannelType.UDP))
                }
            }
        }
        return channels
    }
}
