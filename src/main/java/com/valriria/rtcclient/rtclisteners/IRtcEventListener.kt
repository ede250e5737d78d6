/*
 * Declares the callbacks through which an IRtcConnection reports local audio and video changes,
 * new ICE candidates, remote tracks being added or removed, renegotiation needs and
 * connection-state transitions. Every callback is tagged with the CallParticipant it concerns. The
 * listener also exposes the same stats and connection-state queries as IRtcConnection.
 */
package com.valriria.rtcclient.rtclisteners

import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.model.CallParticipant
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.VideoTrack

internal interface IRtcEventListener {

    fun onAudioChanged(enable: Boolean)

    /**
     * Alongside the new enabled flag, the callback carries the camera's SCTVideoTrack.
     */
    fun onVideoChanged(enable: Boolean, videoTrackFromCamera: SCTVideoTrack)

    fun onIceCandidate(participant: CallParticipant, iceCandidate: IceCandidate)

    fun onRemoteVideoTrackAdded(participant: CallParticipant, videoTrack: VideoTrack)

    fun onRemoteVideoTrackRemoved(participant: CallParticipant, videoTrack: VideoTrack)

    fun onRemoteAudioTrackAdded(participant: CallParticipant, audioTrack: AudioTrack)

    fun onRemoteAudioTrackRemoved(participant: CallParticipant, audioTrack: AudioTrack)

    fun onPeerConnectionCreated(participant: CallParticipant)

    fun onDisconnected(participant: CallParticipant)

    fun onReconnecting(participant: CallParticipant)

    fun onConnected(participant: CallParticipant)

    fun onConnecting(participant: CallParticipant)

    fun onRenegotiationNeeded(participant: CallParticipant)

    /**
     * Unlike the callbacks above, these last three members are queries that return values, and the
     * first two of them suspend.
     */
    suspend fun getParticipantStats(id: String, clientId: String): Result<RTCStatsReport>

    suspend fun getStats(): List<Pair<ParticipantIdentity, RTCStatsReport>>

    fun getParticipantPeerConnectionState(identity: ParticipantIdentity): PeerConnection.PeerConnectionState?
}
