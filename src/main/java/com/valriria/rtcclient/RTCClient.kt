/*
 * Keeps one WebRTC peer connection per remote call participant, each wrapped in a
 * CallParticipantData entry held in a concurrent set. Most public methods switch to a
 * single-threaded dispatcher, then look up or lazily create the participant's entry before
 * creating offers or answers, applying remote SDP or adding ICE candidates; SDP callbacks resume a
 * suspended coroutine through observer objects. Local audio, video, hold and track replacement act
 * on the local participant's tracks or on every connection's video transceivers. setRtcConfigs and
 * addListener should come before entries are created, because TURN servers and the listener are
 * read when a connection is built. leaveParticipant, cleanupPeers and destroy tear entries down
 * and report each remote track removed to the listener.
 */
package com.valriria.rtcclient

import android.util.Log

import com.valriria.call.Call
import com.valriria.call.data.Participant
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.providers.PeerConnectionFactoryProvider
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.participantIdentity
import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.model.CallParticipantData
import com.valriria.rtcclient.model.MediaTrack
import com.valriria.rtcclient.rtclisteners.IRtcConnection
import com.valriria.rtcclient.rtclisteners.IRtcEventListener
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.TurnServer

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription

internal class RTCClient(
        private val call: Call,
        private val useMediaProxy: Boolean) : IRtcConnection {

    /**
     * Handed to each new entry when it is created and used for every event fired here; null
     * silences events, and destroy resets it to null.
     */
    private var webRtcEventListener: IRtcEventListener? = null
    /**
     * Switching every suspend method to this one thread keeps their peer-connection calls and
     * listener reads from interleaving.
     */
    private val dispatcher: CoroutineContext = CoroutineContextProvider.singleThread
    /**
     * A concurrent set, because getParticipantStats and getParticipantPeerConnectionState read it
     * without switching to the dispatcher; entries are found by participant id plus clientId.
     */
    private val callParticipantData = ConcurrentHashMap.newKeySet<CallParticipantData>()
    internal val localParticipant: Participant get() = call.localParticipant
    /**
     * Null until setRtcConfigs is called; a connection created before that gets an empty ICE
     * server list.
     */
    private var turnServers: List<TurnServer>? = null

    override fun setRtcConfigs(turnServers: List<TurnServer>) {
        this.turnServers = turnServers
    }

    /**
     * Sets the enabled flag on local audio tracks only, then reports the same flag to the
     * listener; remote audio is left alone.
     */
    override suspend fun enableAudio(enable: Boolean): Unit = withContext(dispatcher) {
        localParticipant.audioTracks.forEach {
            it.setEnabled(enable)
        }
        webRtcEventListener?.onAudioChanged(enable)
    }

    /**
     * Uses the inverse flag for local tracks, so hold(true) disables the local microphone and
     * camera and silences incoming audio, while hold(false) turns both back on.
     */
    override suspend fun hold(onHold: Boolean) {
        withContext(dispatcher) {
            localParticipant.getAllTracks().forEach {
                it.setEnabled(!onHold)
            }
            muteAllIncomingAudio(onHold)
        }
    }

    private fun muteAllIncomingAudio(mute: Boolean) {
        if (callParticipantData.isNotEmpty()) {
            callParticipantData.forEach {
                it.getRemoteMediaTracks().forEach { track ->
                    if (track !is MediaTrack.Video) {
                        track.mediaStreamTrack.setEnabled(!mute)
                    }
                }
            }
        }
    }

    /**
     * Starts or stops each local capturer instead of disabling the track; the listener is notified
     * once per local video track, even when that track has no capturer.
     */
    override suspend fun videoEnable(enable: Boolean) {
        withContext(dispatcher) {
            localParticipant.videoTracks.forEach {
                if (enable) it.capturer?.start()
                else it.capturer?.stop()
                webRtcEventListener?.onVideoChanged(enable, it)
            }
        }
    }

    /**
     * Swaps the track on every existing video transceiver of every connection instead of adding
     * transceivers, so this method starts no renegotiation.
     */
    override suspend fun replaceLocalVideoTrack(videoTrack: SCTVideoTrack, isScreenShare: Boolean) {
        withContext(dispatcher) {
            callParticipantData.forEach {
                try {
                    it.getPeerConnection()?.transceivers?.forEach { transceiver ->
                        if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                            transceiver.sender.apply {
                                // The false argument tells the WebRTC sender not to take ownership
                                // of the track, so it does not dispose it when the track is
                                // replaced.
                                setTrack(videoTrack.videoTrack, false)
                                // Screen sharing gets a 750,000 bps cap and camera video 500,000
                                // bps, the same camera cap that addTracksToPeerConnection sets.
                                val maxBitrate = if (isScreenShare) 750_000 else 500_000
                                // The sender's current parameters are read, every encoding gets
                                // the same cap, and the result is written back.
                                setParameters(parameters.apply {
                                    encodings.forEach { encoding ->
                                        encoding.maxBitrateBps = maxBitrate
                                    }
                                })
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one connection is printed and the loop continues with the
                    // remaining participants.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Creating the entry here may also create the connection and add local tracks; the call stays
     * suspended until the observer resumes it, and resumes with null at once when no connection
     * exists.
     */
    override suspend fun createOfferSdp(participant: CallParticipant): SessionDescription? {
        return withContext(dispatcher) {
            val callParticipantData = findOrCreateCallParticipantData(participant)
            val peerConnection = callParticipantData.getPeerConnection()
            val sdpMediaConstraints = MediaConstraints().apply {
                // The IceRestart constraint asks WebRTC for fresh ICE credentials in every offer,
                // which a later offer can use to restart a connection.
                mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            }
            return@withContext suspendCancellableCoroutine { continuation ->
                CallLog.d(TAG, "creatingOffer for participant: $participant")
                peerConnection?.createOffer(RTCClientCreateSdpObserver(
                    participant,
                    peerConnection,
                    continuation,
                    "createOffer"),
                    sdpMediaConstraints
                ) ?: continuation.resume(null)
            }
        }
    }

    /**
     * Works like createOfferSdp but with empty constraints; WebRTC can only answer once a remote
     * offer has been applied through addRemoteSdp.
     */
    override suspend fun createAnswerSdp(participant: CallParticipant): SessionDescription? {
        return withContext(dispatcher) {
            suspendCancellableCoroutine { continuation ->
                val peerConnectionData = findOrCreateCallParticipantData(participant)
                val peerConnection = peerConnectionData.getPeerConnection()
                val sdpMediaConstraints = MediaConstraints()
                CallLog.d(TAG, "creatingAnswer for participant: $participant")
                peerConnection?.createAnswer(
                        RTCClientCreateSdpObserver(participant,
                                peerConnection,
                                continuation,
                                "createAnswer"), sdpMediaConstraints) ?: continuation.resume(null)
            }
        }
    }

    /**
     * Unlike most methods this never creates an entry: an unknown participant gets a new empty
     * set.
     */
    override suspend fun getIceCandidates(participant: CallParticipant): MutableSet<IceCandidate> {
        return withContext(dispatcher) {
            val participantData = getCallParticipantData(participant.identity)
            participantData?.iceCandidates ?: mutableSetOf()
        }
    }

    /**
     * Because findOrCreateCallParticipantData runs first, an unknown participant gets a new
     * connection here and then fails the remote description check.
     */
    override suspend fun addIceCandidates(participant: CallParticipant,
                                          iceCandidates: List<IceCandidate>): Result<Unit> {
        return withContext(dispatcher) {
            val peerConnectionData = findOrCreateCallParticipantData(participant)
            val peerConnection = peerConnectionData.getPeerConnection()
            if (peerConnection == null) {
                return@withContext Result.failure(IllegalStateException("Peer connection not found for participant: $participant"))
            }

            // WebRTC needs a remote description before it accepts candidates, so the call fails
            // and the caller has to send them again after addRemoteSdp succeeds.
            if (peerConnection.remoteDescription == null) {
                return@withContext Result.failure(IllegalStateException("Remote description is not set for participant: $participant"))
            }

            iceCandidates.forEach {
                CallLog.d(TAG, "addIceCandidate for participant: $participant, candidate: $it")
                peerConnection.addIceCandidate(it)
            }

            return@withContext Result.success(Unit)
        }
    }

    /**
     * Wraps the string in a SessionDescription and suspends until the observer, given this scope,
     * the client and the participant, resumes with a Result.
     */
    override suspend fun addRemoteSdp(participant: CallParticipant, sdpType: SessionDescription.Type, sessionDescription: String): Result<Unit> {
        return withContext(dispatcher) {
            val callParticipantData = findOrCreateCallParticipantData(participant)
            val peerConnection = callParticipantData.getPeerConnection()
            val sd = SessionDescription(sdpType, sessionDescription)

            if (sd.description == null) {
                Log.e(TAG, "!!!!!!!! sdp is null")
                return@withContext Result.failure(IllegalArgumentException("Session description is null"))
            }

            Log.i(TAG, sd.description)
            CallLog.d(TAG, "setRemoteDescription for participant: $participant")
            suspendCancellableCoroutine{ cont ->
                peerConnection?.setRemoteDescription(
                        RTCClientAddRemoteSdpObserver(this,
                                peerConnection,
                                cont,
                                this@RTCClient,
                                participant), sd)
                        ?: cont.resume(Result.failure(IllegalStateException("Peer connection not found for participant: $participant")))
            }
        }
    }

    /**
     * Walks the set with its iterator so matching entries can be removed during the loop; each
     * match is torn down first so the listener hears about its remote tracks.
     */
    override suspend fun leaveParticipant(identity: ParticipantIdentity) {
        withContext(dispatcher) {
            if (callParticipantData.isNotEmpty()) {
                val iterator = callParticipantData.iterator()
                while (iterator.hasNext()) {
                    val participantData = iterator.next()
                    if (participantData.participant.identity == identity) {
                        cleanPeer(participantData)
                        iterator.remove()
                    }
                }
            }
        }
    }

    override fun addListener(listener: IRtcEventListener?) {
        webRtcEventListener = listener
    }

    /**
     * Same teardown as cleanupPeers, but also drops the listener, so entries created afterwards
     * send no events.
     */
    override suspend fun destroy() {
        withContext(dispatcher) {
            callParticipantData.forEach {
                cleanPeer(it)
            }
            callParticipantData.clear()
            webRtcEventListener = null
        }
    }

    /**
     * Keeps the listener, so new connections can still be created and reported afterwards.
     */
    override suspend fun cleanupPeers() {
        withContext(dispatcher) {
            callParticipantData.forEach {
                cleanPeer(it)
            }
            callParticipantData.clear()
        }
    }

    /**
     * Runs without the dispatcher and is limited to one second; the timeout exception is caught
     * below and returned as a failure.
     */
    override suspend fun getParticipantStats(id: String, clientId: String): Result<RTCStatsReport> {
        return try {
            withTimeout(1.seconds) {
                suspendCancellableCoroutine { continuation ->
                    try {
                        val participantData = getCallParticipantData(id, clientId)
                        participantData?.getPeerConnection()?.let {
                            it.getStats(RTCClientGetParticipantStatsCallback(continuation))
                        } ?: run {
                            continuation.resume(Result.failure(Exception("Peer connection not found for participant id: $id , clientId: $clientId")))
                        }
                    } catch (e: Throwable) {
                        // An error during lookup or the stats request resumes with that error only
                        // while the continuation is still active.
                        if (continuation.isActive) continuation.resume(Result.failure(e))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Starts one stats request per entry in parallel and drops null results, so the list can be
     * shorter than the number of participants.
     */
    override suspend fun getStats(): List<Pair<ParticipantIdentity, RTCStatsReport>> {
        return supervisorScope {
            callParticipantData.map {
                async(block = RTCClientGetStatsClosure(this@RTCClient, it.participant))
            }.awaitAll().filterNotNull()
        }
    }

    /**
     * Reads a snapshot of the set without the dispatcher; returns null when there is no entry or
     * no connection.
     */
    override fun getParticipantPeerConnectionState(identity: ParticipantIdentity): PeerConnection.PeerConnectionState? {
        return callParticipantData.toList().find {
            it.participant.identity == identity
        }?.getPeerConnection()?.connectionState()
    }

    /**
     * The remote tracks are copied before destroy(), so the removal events are sent from a
     * snapshot taken before the entry is torn down.
     */
    private fun cleanPeer(callParticipantData: CallParticipantData) {
        val participant = callParticipantData.participant
        val tracks = callParticipantData.getRemoteMediaTracks().toList()
        callParticipantData.destroy()
        tracks.forEach {
            when (it) {
                is MediaTrack.Audio -> {
                    webRtcEventListener?.onRemoteAudioTrackRemoved(participant, it.track)
                }
                is MediaTrack.Video -> {
                    webRtcEventListener?.onRemoteVideoTrackRemoved(participant, it.track)
                }
            }
        }
    }

    /**
     * Adds one transceiver per local track, video first and then audio; if setting the 500,000 bps
     * cap fails, the error is printed and the video track stays added.
     */
    private fun addTracksToPeerConnection(peerConnection: PeerConnection) {
        localParticipant.videoTracks.forEach {
            val transceiver = peerConnection.addTransceiver(it.videoTrack)
            val videoSender = transceiver.sender
            try {
                val params = videoSender.parameters.apply {
                    encodings.forEach { encoding ->
                        encoding.maxBitrateBps = 500_000
                    }
                }
                videoSender.setParameters(params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        localParticipant.audioTracks.forEach {
            peerConnection.addTransceiver(it.audioTrack)
        }
    }

    private fun getCallParticipantData(id: String, clientId: String): CallParticipantData? {
        return callParticipantData.toList().find { it.participant.id == id && it.participant.clientId == clientId }
    }

    private fun getCallParticipantData(identity: ParticipantIdentity): CallParticipantData? {
        return getCallParticipantData(identity.id, identity.clientId)
    }

    /**
     * When no entry exists, this builds one with closures over this client and the current
     * listener, creates the connection and adds local tracks when allowed. It stores the
     * connection, notifies the listener and adds the entry to the set, even if the factory gave no
     * connection.
     */
    private fun findOrCreateCallParticipantData(participant: CallParticipant): CallParticipantData {
        var callParticipantData = getCallParticipantData(participant.identity)
        if (callParticipantData == null) {
            callParticipantData = CallParticipantData(
                    participant,
                    RTCClientIsCandidateAllowedClosure(this),
                    RTCClientShouldRecoverByMeClosure(this),
                    this.webRtcEventListener)
            val peerConnection = createPeerConnection(PeerConnectionFactoryProvider.getFactory(),
                    callParticipantData.peerConnectionObserver)
            if (shouldAddTracksToPeerConnection(participant.identity)) peerConnection?.apply { addTracksToPeerConnection(this) }
            callParticipantData.setPeerConnection(peerConnection)
            webRtcEventListener?.onPeerConnectionCreated(participant)
            this.callParticipantData.add(callParticipantData)
        }
        return callParticipantData
    }

    /**
     * In P2P every connection carries local media; in SFU only the connection whose participant id
     * equals the call id does.
     */
    private fun shouldAddTracksToPeerConnection(identity: ParticipantIdentity): Boolean {
        return call.mediaFlow == MediaFlow.P2P || identity.id == call.id
    }

    internal fun isCandidateAllowed(candidate: IceCandidate): Boolean {
        if (call.mediaFlow == MediaFlow.SFU
            && candidate.sdp.contains("typ host")) return false

        return candidate.sdp.split(" ").none {
            it == "127.0.0.1"
                    || it == "::1"
                    || it.startsWith("fe80:")
                    || it.startsWith("fc00:")
                    || (call.mediaFlow == MediaFlow.SFU && it == "typ host")
        }
    }

    /**
     * In SFU the local side always recovers the connection; in P2P it recovers only when its
     * receiver form compares greater than the remote participant's.
     */
    internal fun shouldRecoverByMe(callParticipantData: CallParticipantData): Boolean {
        return if (call.mediaFlow == MediaFlow.SFU) true
        else localParticipant.participantIdentity().toReceiver().compareTo(callParticipantData.participant.identity.toReceiver()) > 0
    }

    private fun createPeerConnection(
            factory: PeerConnectionFactory?,
            pcObserver: PeerConnection.Observer): PeerConnection? {
        // Each TURN server becomes one ICE server with two URLs, so "turn:host:3478" yields
        // "turn:host:3478?transport=tcp" and "turn:host:3478?transport=udp", with the server's
        // username and credential.
        val iceServers = turnServers?.map {
            PeerConnection.IceServer.builder(listOf(it.url + "?transport=tcp", it.url + "?transport=udp"))
                    .setUsername(it.username)
                    .setPassword(it.credential)
                    .createIceServer()
        } ?: listOf()

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        // Max bundle plus required RTCP mux put all media and RTCP on a single transport.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        rtcConfig.continualGatheringPolicy = getContinualGatheringPolicy()
        // With a media proxy in P2P, only relay candidates are used, so media goes through the
        // TURN servers; SFU calls use all candidate types.
        if (useMediaProxy && call.mediaFlow == MediaFlow.P2P)
            rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.RELAY
        else
            rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL
        return factory?.createPeerConnection(rtcConfig, pcObserver)
    }

    /**
     * P2P keeps gathering candidates so network changes can be picked up; SFU gathers once. The
     * when covers both MediaFlow values, so it needs no else branch.
     */
    private fun getContinualGatheringPolicy() = when (call.mediaFlow) {
        MediaFlow.P2P -> PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        MediaFlow.SFU -> PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
    }

    companion object {
        private const val TAG = "RTCClient"
    }
}
