/*
 * A process-wide holder for the current channel list, which stays empty until assigned.
 */
package com.brivetor.encoderapp

object ChannelRepository {
    var channels: List<Channel> = emptyList()
}
