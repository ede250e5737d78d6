/*
 * Defines the operations on a set of per-participant WebRTC peer connections. These cover
 * configuring TURN servers and registering a listener, toggling local media, creating SDP offers
 * and answers, exchanging ICE candidates, tearing connections down, and querying stats and state.
 * Every operation except the three synchronous ones (setRtcConfigs, addListener and
 * getParticipantPeerConnectionState) is a suspend function, so callers need a coroutine.
 */
package com.valriria.rtcclient.rtclisteners

import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.model.CallParticipant
import com.sceyt.chat.models.signal.TurnServer
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription

internal interface IRtcConnection {

    fun setRtcConfigs(turnServers: List<TurnServer>)

    fun addListener(listener: IRtcEventListener?)

    suspend fun enableAudio(enable: Boolean)

    suspend fun hold(onHold: Boolean)

    suspend fun videoEnable(enable: Boolean)

    suspend fun replaceLocalVideoTrack(videoTrack: SCTVideoTrack, isScreenShare: Boolean)

    /**
     * A null result means no description was produced, so callers must check for null before
     * signalling it.
     */
    suspend fun createOfferSdp(participant: CallParticipant): SessionDescription?

    suspend fun createAnswerSdp(participant: CallParticipant): SessionDescription?

    suspend fun getIceCandidates(participant: CallParticipant): MutableSet<IceCandidate>?

    suspend fun addIceCandidates(
        participant: CallParticipant, iceCandidates: List<IceCandidate>
    ): Result<Unit>

    /**
     * The remote SDP arrives as a raw string together with its type, and the outcome is reported
     * through Result.
     */
    suspend fun addRemoteSdp(
        participant: CallParticipant,
        sdpType: SessionDescription.Type,
        sessionDescription: String
    ): Result<Unit>

    suspend fun leaveParticipant(identity: ParticipantIdentity)

    suspend fun destroy()

    suspend fun cleanupPeers()

    /**
     * Stats for a single participant are looked up by id and clientId, whereas getStats returns
     * one report per ParticipantIdentity.
     */
    suspend fun getParticipantStats(id: String, clientId: String): Result<RTCStatsReport>

    suspend fun getStats(): List<Pair<ParticipantIdentity, RTCStatsReport>>

    fun getParticipantPeerConnectionState(identity: ParticipantIdentity): PeerConnection.PeerConnectionState?
}
