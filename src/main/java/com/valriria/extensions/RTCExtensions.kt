/*
 * Classifies WebRTC RTCStats reports by their type and members map, to pick out audio reports and
 * read audio levels.
 */
package com.valriria.extensions

import org.webrtc.RTCStats

/**
 * A report without a kind member is never audio.
 */
internal val RTCStats.isAudio: Boolean
    get() = members["kind"] == "audio"

internal val RTCStats.isInbound: Boolean
    get() = type == "inbound-rtp"

internal val RTCStats.isMediaSource: Boolean
    get() = type == "media-source"

internal val RTCStats.isOutbound: Boolean
    get() = type == "outbound-rtp" && isAudio

/**
 * The level is parsed from its string form, so any numeric member works, and a missing or
 * non-numeric one gives null.
 */
internal val RTCStats.audioLevel: Double?
    get() = members["audioLevel"]?.toString()?.toDoubleOrNull()

internal val RTCStats.isInboundAudio: Boolean
    get() = isInbound && isAudio

internal val RTCStats.isOutboundAudio: Boolean
    get() = isOutbound && isAudio

internal val RTCStats.isMediaSourceAudio: Boolean
    get() = isMediaSource && isAudio
