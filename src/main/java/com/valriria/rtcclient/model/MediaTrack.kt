/*
 * Tags a WebRTC track as audio or video while still exposing it as the shared MediaStreamTrack.
 */
package com.valriria.rtcclient.model

import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

sealed class MediaTrack(val mediaStreamTrack: MediaStreamTrack) {
  data class Audio(val track: AudioTrack) : MediaTrack(track)
  data class Video(val track: VideoTrack) : MediaTrack(track)
}
