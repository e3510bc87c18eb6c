/*
 * Unit tests for ChannelParser's M3U and UDP list formats; each compares a whole Channel list,
 * which pins order, names, types, logos and groups, including fallback names.
 */
package com.brivetor.encoderapp

import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelParserTest {

    @Test
    fun m3uEntriesTakeTheNameAfterTheLastCommaWithLogoAndGroupAndSkipUdp() {
        // The input covers a CRLF line, a name after the last comma ("Channel, One" gives "One"),
        // a blank group and name that fall back to fixed defaults, a URL with no #EXTINF named by
        // its position 3, a NUL line, and udp and ftp entries that are dropped; rtsp and rtmp are
        // kept as HLS.
        val channels = ChannelParser.parseM3U8(
            "#EXTM3U\n" +
                "#EXTINF:-1 tvg-logo=\"http://l/1.png\" group-title=\"News\",Channel, One\r\nhttp://h/1.m3u8\n" +
                "#EXTINF:-1 group-title=\"  \",\nrtsp://h/2\n" +
                "#EXTINF:-1 group-title=\"Raw\",Raw UDP\nudp://239.0.0.1:1234\n" +
                "https://h/3.m3u8\n\u0000\n#EXTINF:-1,Last\nrtmp://h/4\nftp://h/5\n", "", "")
        assertEquals(listOf(
            Channel("One", "http://h/1.m3u8", ChannelType.HLS, "http://l/1.png", "News"),
            Channel("ช่องไม่ทราบชื่อ", "rtsp://h/2", ChannelType.HLS, "", "ทั่วไป"),
            Channel("ช่อง 3", "https://h/3.m3u8", ChannelType.HLS, "", ""),
            Channel("Last", "rtmp://h/4", ChannelType.HLS, "", "ทั่วไป")), channels)
    }

    @Test
    fun udpListsInM3uFormNameTheirUdpAndRtpEntries() {
        // In M3U form the http entry is skipped, and the unnamed rtp entry gets a fallback name
        // numbered 2, its place among the entries kept.
        val channels = ChannelParser.parseUdpList(
            "#EXTINF:-1,Named\nudp://239.0.0.1:1\n#EXTINF:-1,Web only\nhttp://h/x\nrtp://239.0.0.2:2\n")
        assertEquals(listOf(Channel("Named", "udp://239.0.0.1:1", ChannelType.UDP), Channel("UDP ช่อง 2", "rtp://239.0.0.2:2", ChannelType.UDP)), channels)
    }

    @Test
    fun udpListsInPlainTextTakeTheNameBeforeTheAddressAndSkipComments() {
        // Comment lines and JSON-looking lines are skipped even though they hold addresses. The
        // name is the text before the address, and text after it is ignored. A line with no
        // address is dropped, and the bare rtp line is numbered 2 among the kept entries.
        val channels = ChannelParser.parseUdpList(
            "# comment udp://239.9.9.9:9\n{\"json\": \"udp://239.8.8.8:8\"}\nNews TV udp://239.0.0.1:1234 extra\nrtp://239.0.0.2:5000\nnothing here\n")
        assertEquals(listOf(Channel("News TV", "udp://239.0.0.1:1234", ChannelType.UDP),
            Channel("UDP ช่อง 2", "rtp://239.0.0.2:5000", ChannelType.UDP)), channels)
    }
}
