/*
 * Describes participant changes as a closed set of events, each carrying one new flag value. Video
 * may also carry its track.
 */
package com.valriria.call.data

import com.valriria.call.tracks.SCTVideoTrack

sealed interface ParticipantEvent {

    data class Mute(val muted: Boolean) : ParticipantEvent

    data class Hold(val hold: Boolean) : ParticipantEvent

    data class Video(val enabled: Boolean, val track: SCTVideoTrack?) : ParticipantEvent

    data class ScreenShare(val started: Boolean) : ParticipantEvent

}
