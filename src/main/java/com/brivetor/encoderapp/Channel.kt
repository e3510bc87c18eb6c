/*
 * Serializable channel record; an empty logoUrl makes ChannelAdapter show the fallback icon.
 */
package com.brivetor.encoderapp

import java.io.Serializable

data class Channel(
    val name: String,
    val url: String,
    val type: ChannelType,
    val logoUrl: String = "",
    val category: String = "ทั่วไป"
) : Serializable
