package com.brivetor.encoderapp

import java.io.Serializable

/**
 * The two stream kinds a Channel can hold, marked Serializable for Java serialization.
 */
enum class ChannelType : Serializable { HLS, UDP }
