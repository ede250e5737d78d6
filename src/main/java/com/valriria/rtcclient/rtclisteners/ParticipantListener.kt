/*
 * Declares callbacks for a participant's own audio and video toggles and for remote tracks being
 * added or removed. It also reports when a peer connection closes. Remote peers are identified by
 * an id and clientId pair rather than by a CallParticipant.
 */
package com.valriria.rtcclient.rtclisteners

import com.valriria.call.tracks.SCTVideoTrack
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

internal interface ParticipantListener {
    fun onAudioChanged(isEnabled: Boolean)

    fun onVideoChanged(isEnabled: Boolean, videoTrack: SCTVideoTrack)

    fun onRemoteVideoTrackAdded(id: String, clientId: String, videoTrack: VideoTrack)

    fun onRemoteVideoTrackRemoved(id: String, clientId: String, videoTrack: VideoTrack)

    fun onRemoteAudioTrackAdded(id: String, clientId: String, audioTrack: AudioTrack)

    fun onRemoteAudioTrackRemoved(id: String, clientId: String, audioTrack: AudioTrack)

    fun onPeerConnectionClosed(id: String, clientId: String)
}
