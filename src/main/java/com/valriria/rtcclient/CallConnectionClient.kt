/*
 * Drives the signaling side of one call's media connection. It turns local actions into Signal
 * messages sent through the transport, and turns incoming signals and WebRTC connection callbacks
 * into peer-connection work and listener notifications. At creation it registers itself as the
 * connection's listener, seeds the JOIN participant list from the call's remote participants, and
 * starts a cleanup job that join waits for. Offers, answers and ICE candidates are handled per
 * CallParticipant. In P2P media flow, peers are addressed by their identity; otherwise the call id
 * stands for the server peer. Every outgoing signal passes through sendSignalMessage, and destroy
 * tears down the scope and the connection.
 */
package com.valriria.rtcclient

import android.util.Log

import com.valriria.Constants.VIDEO_CALL_KEY
import com.valriria.call.Call
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.SceytCallException
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.call.validators.SendSignalValidator
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.participantIdentity
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.model.Participants
import com.valriria.rtcclient.rtclisteners.CallEventListener
import com.valriria.rtcclient.rtclisteners.IRtcConnection
import com.valriria.rtcclient.rtclisteners.IRtcEventListener
import com.valriria.rtcclient.rtclisteners.ParticipantListener
import com.valriria.transport.Transport
import com.sceyt.chat.models.signal.Ice
import com.sceyt.chat.models.signal.MediaConnectionState
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

internal class CallConnectionClient(
    internal val call: Call,
    private val transport: Transport,
    private var webrtcConnection: IRtcConnection?,
) : IRtcEventListener {
    /**
     * makeSignal presets the session and call id, then runs the caller's block last. The block can
     * therefore override either value.
     */
    companion object {
        private const val TAG = "CallConnectionClient"
        fun makeSignal(call: Call, setSignal: Signal.Builder.() -> Unit): Signal {
            return Signal.Builder()
                .setSessionId(call.sessionId)
                .setCallId(call.id)
                .apply { setSignal() }
                .build()
        }

        /**
         * Builds a GET_CALL signal from raw ids without needing a Call instance. Either id may be
         * null and is passed to the builder as it is.
         */
        fun makeGetCallSignal(callId: String?, sessionId: String?): Signal {
            return Signal.Builder()
                .setSessionId(sessionId)
                .setCallId(callId)
                .setEvent(SignalEvent.GET_CALL)
                .build()
        }
    }

    /**
     * Every coroutine this class launches runs in this scope. destroy cancels it, and a cancelled
     * scope starts no new work.
     */
    private val scope = CoroutineScope(CoroutineContextProvider.IO)
    /**
     * Filled once in init with the ids of the call's remote participants. It is sent only with a
     * JOIN that starts a new session.
     */
    private val offerParticipants = mutableListOf<Participant>()
    internal val participants = Participants()
    private var participantListener: ParticipantListener? = null
    internal var callEventListener: CallEventListener? = null
    /**
     * Captured once at construction, unlike mediaFlow and sessionId below, which are read from the
     * call on every access.
     */
    internal val callId = call.id
    /**
     * Remote candidates waiting per identity until the participant exists and the connection
     * accepts them. Each value is an immutable set that is replaced, never mutated, so a snapshot
     * read elsewhere stays stable.
     */
    private val remoteIceMap = ConcurrentHashMap<ParticipantIdentity, Set<IceCandidate>>()
    // The cleanup started at creation, which the join waits for
    private var initializeJob: Job? = null

    /**
     * Getters rather than stored values, so a session id or media flow the call gets later is
     * picked up by every signal built afterwards.
     */
    internal val mediaFlow get() = call.mediaFlow
    internal val sessionId get() = call.sessionId

    /**
     * The listener is registered first so connection callbacks reach this client. initialize runs
     * last, after offerParticipants is filled.
     */
    init {
        webrtcConnection?.addListener(this)
        call.getRemoteParticipants().forEach {
            offerParticipants.add(
                Participant.Builder()
                    .id(it.id)
                    .build()
            )
        }
        initialize()
    }

    /**
     * The cleanup of stale peers and participants runs asynchronously. join awaits initializeJob,
     * so a JOIN cannot be sent before the cleanup finishes.
     */
    private fun initialize() {
        initializeJob = scope.launch {
            webrtcConnection?.cleanupPeers()
            participants.destroy()
        }
    }

    /**
     * Each incoming signal gets its own coroutine. This method imposes no order between signals
     * that arrive close together.
     */
    fun onSignal(signal: Signal) {
        scope.launch(block = CallConnectionClientOnSignalClosure(signal, this))
    }

    fun setParticipantListener(listener: ParticipantListener?) {
        participantListener = listener
    }

    fun setCallEventListener(callEventListener: CallEventListener?) {
        this.callEventListener = callEventListener
    }

    suspend fun videoEnable(enable: Boolean) {
        webrtcConnection?.videoEnable(enable)
    }

    suspend fun enableAudio(enable: Boolean) {
        webrtcConnection?.enableAudio(enable)
    }

    suspend fun replaceLocalVideoTrack(videoTrack: SCTVideoTrack, isScreenShare: Boolean) {
        webrtcConnection?.replaceLocalVideoTrack(videoTrack, isScreenShare)
    }

    suspend fun hold(onHold: Boolean) {
        webrtcConnection?.hold(onHold)
    }

    /**
     * cancelChildren stops pending signal handling and ICE sends first. Teardown then runs in a
     * new coroutine, and the scope itself is cancelled only once that teardown completes;
     * cancelling earlier would cancel the teardown too.
     */
    fun destroy() {
        scope.coroutineContext.cancelChildren()
        scope.launch {
            webrtcConnection?.destroy()
            participants.destroy()
            callEventListener = null
            webrtcConnection = null
        }.invokeOnCompletion {
            scope.cancel()
        }
    }

    /**
     * Only participants that are both Joined and media-Connected are reconnected. In P2P each gets
     * a fresh offer; otherwise each gets a CONNECT signal. Each runs in its own coroutine.
     */
    fun connectToParticipantsOnSync(participants: List<Participant>) {
        participants.forEach { participant ->
            if (participant.state == ParticipantState.Joined
                && participant.mediaConnectionState == MediaConnectionState.Connected
            ) {
                scope.launch {
                    if (mediaFlow == MediaFlow.P2P)
                        sendP2POffer(participant.participantIdentity())
                    else sendConnectMessage(participant.participantIdentity())
                }
            }
        }
    }

    /**
     * The candidate is always cached first, so one that arrives before its participant exists is
     * kept. It is applied later by addRemoteSdp or sendAnswer.
     */
    internal suspend fun addIceCandidate(signal: Signal) {
        val identity = signal.fromIdentity()
        val iceCandidate = IceCandidate(signal.ice.sdpMid, signal.ice.sdpMLineIndex, signal.ice.candidate)
        collectRemoteIceCandidate(identity, iceCandidate)
        participants.findParticipant(identity)?.let {
            addRemoteIceCandidates(it)
        }
    }

    private fun collectRemoteIceCandidate(
        identity: ParticipantIdentity,
        iceCandidate: IceCandidate
    ) {
        // compute is atomic per key on ConcurrentHashMap. It stores a one-element set for a new
        // identity, or a new set with the candidate added.
        remoteIceMap.compute(identity) { _, ices -> ices?.plus(iceCandidate) ?: setOf(iceCandidate) }
    }

    private suspend fun addRemoteIceCandidates(participant: CallParticipant) {
        // With no cached candidates, or no connection, nothing happens and the cache is left as it
        // is.
        val ices = remoteIceMap[participant.identity] ?: return
        val connection = webrtcConnection ?: return
        val result = connection.addIceCandidates(participant, ices.toList())
        if (result.isSuccess) {
            // Clear ice cache only on success, in case of fail they will be added later
            remoteIceMap.remove(participant.identity, ices)
            Log.d(TAG, "Added ice candidates for ${participant.identity}, size: ${ices.size}")
        }
        result.exceptionOrNull()?.let { e ->
            Log.w(TAG, "Failed to add ice candidates for ${participant.identity}, keeping them in cache", e)
        }
    }

    /**
     * Handles an ANSWER and ignores senders not yet registered. The remote description is set
     * before any candidates are exchanged. Local candidates gathered so far are then sent, and
     * buffered remote ones applied.
     */
    internal suspend fun addRemoteSdp(signal: Signal) {
        val participant = participants.findParticipant(signal.fromIdentity()) ?: return
        webrtcConnection?.addRemoteSdp(
            participant,
            SessionDescription.Type.ANSWER,
            signal.sdp
        )
        sendLocalIceCandidates(participant)
        addRemoteIceCandidates(participant)
    }

    /**
     * Returns at once; the work runs in a coroutine on scope.
     */
    private fun sendConnectToParticipants(participants: List<Participant>) {
        scope.launch(block = CallConnectionClientSendConnectToParticipantsClosure(participants, this))
    }

    /**
     * An existing participant is removed and its peer connection closed, then re-added. An unknown
     * identity gets a new CallParticipant. Without a connection, or if no offer is created, the
     * participant stays registered but nothing is sent.
     */
    internal suspend fun sendP2POffer(identity: ParticipantIdentity) {
        val participant = participants.findParticipant(identity)?.also {
            removeParticipantAndClosePeerConnection(identity)
        } ?: CallParticipant(identity)
        participants.addParticipant(participant)
        val connection = webrtcConnection ?: return
        connection.createOfferSdp(participant)?.let { offer ->
            val signal = Signal.Builder()
                .setEvent(SignalEvent.OFFER)
                .setSdp(offer.description)
                .setCallId(callId)
                .setSessionId(sessionId)
                .setTo(participant.identity.toReceiver())
                .build()
            sendSignalMessage(signal)
        }
    }

    /**
     * An unknown sender is registered before its offer is applied. Buffered remote candidates are
     * applied only if setting the remote offer succeeds. The answer is built whatever that call
     * returned, and local candidates follow the answer.
     */
    internal suspend fun sendAnswer(signal: Signal) {
        val identity = signal.fromIdentity()
        val sdp = signal.sdp
        val participant = participants.findParticipant(identity) ?: CallParticipant(identity)
            .also { participants.addParticipant(it) }

        webrtcConnection?.let { connection ->
            connection.addRemoteSdp(participant, SessionDescription.Type.OFFER, sdp).onSuccess {
                addRemoteIceCandidates(participant)
            }
            val sessionDescription = connection.createAnswerSdp(participant)
            val signalToSend = Signal.Builder()
                .setEvent(SignalEvent.ANSWER)
                .setSdp(sessionDescription?.description)
                .setCallId(callId)
                .setSessionId(sessionId)
                .setTo(identity.toReceiver())
                .build()
            sendSignalMessage(signalToSend)
            sendLocalIceCandidates(participant)
        }
    }

    /**
     * Sends every candidate the connection has cached for the participant, one async per
     * candidate, and awaits all of them. Each closure also receives the whole collection.
     */
    private fun sendLocalIceCandidates(participant: CallParticipant) {
        scope.launch {
            webrtcConnection?.getIceCandidates(participant)?.let { iceCandidates ->
                iceCandidates.map { iceCandidate ->
                    async(
                        block = CallConnectionClientSendLocalIceCandidatesClosure(
                            this@CallConnectionClient,
                            participant,
                            iceCandidate,
                            iceCandidates
                        )
                    )
                }.awaitAll()
            }
        }
    }

    /**
     * Called for each newly gathered candidate. It is removed from the connection's cache only
     * after a successful send. A failed one therefore stays cached and goes out again through
     * sendLocalIceCandidates once the remote sdp arrives.
     */
    private fun sendLocalIceCandidate(participant: CallParticipant, iceCandidate: IceCandidate) {
        scope.launch {
            sendIceMessage(participant, iceCandidate).onSuccess {
                // Remove ice candidate from cache after send it
                webrtcConnection?.getIceCandidates(participant)?.remove(iceCandidate)
            }
        }
    }

    /**
     * An empty options.sessionId starts a new session: the JOIN carries media flow, metadata and
     * offerParticipants. Otherwise it carries only the session id to join. The metadata is copied,
     * so options stays unchanged. For example, {a:"1"} on a video call becomes {a:"1",
     * VIDEO_CALL_KEY:"true"}.
     */
    suspend fun join(options: JoinCallOptions): Result<Signal> {
        initializeJob?.join()
        val signalBuilder = Signal.Builder()
            .setEvent(SignalEvent.JOIN)
            .setCallId(callId)
        if (options.sessionId.isEmpty())
            signalBuilder.setMediaFlow(mediaFlow)
                .setMetadata(options.metadata.toMutableMap().apply {
                    this[VIDEO_CALL_KEY] = call.videoCall.toString()
                })
                .setParticipants(offerParticipants)
        else signalBuilder.setSessionId(options.sessionId)


        return sendSignalMessage(signalBuilder.build())
    }

    /**
     * Returns true only when the transport still has a queue for this call holding a JOIN among
     * its blocking signals. In that case every queued signal of the call is cleared, not just the
     * JOIN. A missing queue or a missing JOIN gives false.
     */
    fun cancelJoinIfPossible(): Boolean {
        val queue = transport.getSignalingQueue(callId)
        return queue?.let {
            val foundItem = queue.globalBlockingSignals.firstOrNull { it.signal.event == SignalEvent.JOIN }
            return if (foundItem != null) {
                queue.clearCallSignals()
                true
            } else false
        } ?: false
    }

    /**
     * TURN servers are applied for both media flows. P2P stops there, since peers are offered one
     * by one. Otherwise the server offer is sent first, and CONNECT goes to participants reported
     * as Connected only if that send succeeds.
     */
    fun processJoinAck(signal: Signal) {
        scope.launch {
            webrtcConnection?.setRtcConfigs(signal.turnServers)
            if (signal.mediaFlow == MediaFlow.P2P)
                return@launch
            createServerParticipantAndSendOffer().onSuccess {
                signal.participants.filter { it.mediaConnectionState == MediaConnectionState.Connected }
                    .also { connectedParticipants ->
                        if (connectedParticipants.isNotEmpty())
                            sendConnectToParticipants(connectedParticipants)
                    }
            }
        }
    }

    /**
     * The server peer is a CallParticipant whose identity is built from callId, and its offer is
     * addressed to callId. The participant is added even when no offer results, and the result is
     * then a NotAllowed failure.
     */
    internal suspend fun createServerParticipantAndSendOffer(): Result<Signal> {
        val participant = CallParticipant(ParticipantIdentity(callId))
        participants.addParticipant(participant)
        webrtcConnection?.createOfferSdp(participant)?.let { offer ->
            val signal = Signal.Builder()
                .setEvent(SignalEvent.OFFER)
                .setSdp(offer.description)
                .setCallId(callId)
                .setSessionId(sessionId)
                .setTo(callId)
                .build()
            return sendSignalMessage(signal)
        }
        return Result.failure(SceytCallException.NotAllowed(null, "Failed to create offer sdp"))
    }

    /**
     * Drops the sender, closes its peer connection, clears its queued signals and notifies the
     * participant listener.
     */
    internal suspend fun receiveLeave(signal: Signal) {
        val identity = signal.fromIdentity()
        participants.removeParticipant(identity)
        removeParticipantAndClosePeerConnection(identity)
    }

    /* Callbacks from webrtc connection */

    override fun onAudioChanged(enable: Boolean) {
        // Listener notification runs in a coroutine on scope rather than inside the connection's
        // callback.
        scope.launch {
            participantListener?.onAudioChanged(enable)
        }
    }

    override fun onVideoChanged(enable: Boolean, videoTrackFromCamera: SCTVideoTrack) {
        scope.launch {
            participantListener?.onVideoChanged(enable, videoTrackFromCamera)
        }
    }

    /**
     * Each local candidate is sent as soon as the connection reports it.
     */
    override fun onIceCandidate(participant: CallParticipant, iceCandidate: IceCandidate) {
        sendLocalIceCandidate(participant, iceCandidate)
    }

    /**
     * Track callbacks are forwarded directly in the caller's context, unlike the audio and video
     * changes above.
     */
    override fun onRemoteVideoTrackAdded(participant: CallParticipant, videoTrack: VideoTrack) {
        participantListener?.onRemoteVideoTrackAdded(participant.id, participant.clientId, videoTrack)
    }

    override fun onRemoteVideoTrackRemoved(participant: CallParticipant, videoTrack: VideoTrack) {
        participantListener?.onRemoteVideoTrackRemoved(participant.id, participant.clientId, videoTrack)
    }

    override fun onRemoteAudioTrackAdded(participant: CallParticipant, audioTrack: AudioTrack) {
        participantListener?.onRemoteAudioTrackAdded(participant.id, participant.clientId, audioTrack)
    }

    override fun onRemoteAudioTrackRemoved(participant: CallParticipant, audioTrack: AudioTrack) {
        participantListener?.onRemoteAudioTrackRemoved(participant.id, participant.clientId, audioTrack)
    }

    /**
     * Registers peer connections created by the connection itself, unless the identity is already
     * known.
     */
    override fun onPeerConnectionCreated(participant: CallParticipant) {
        participants.findParticipant(participant.identity)
            ?: participants.addParticipant(participant)
    }

    /**
     * The server peer, whose id equals callId, is closed like any peer but not reported to
     * callEventListener.
     */
    override fun onDisconnected(participant: CallParticipant) {
        scope.launch {
            removeParticipantAndClosePeerConnection(participant.identity)
            if (participant.id != callId)
                callEventListener?.onParticipantDisconnected(participant.id, participant.clientId)
        }
    }

    override fun onReconnecting(participant: CallParticipant) {
        // Filters on both id and clientId against callId, while onDisconnected checks id only.
        if (participant.id != callId && participant.clientId != callId)
            callEventListener?.onParticipantReconnecting(participant.id, participant.clientId)
    }

    override fun onConnected(participant: CallParticipant) {
        scope.launch(block = CallConnectionClientOnConnectedClosure(participant, this))
    }

    override fun onConnecting(participant: CallParticipant) {
        if (participant.id != callId && participant.clientId != callId)
            callEventListener?.onParticipantConnecting(participant.id, participant.clientId)
    }

    /**
     * In non-P2P flow, a participant other than the server peer gets a CONNECT, which closes its
     * current peer. Otherwise its queued signals are cleared and a new offer goes to its identity
     * in P2P, or to callId for the server peer. With no connection or no offer, nothing is sent.
     */
    override fun onRenegotiationNeeded(participant: CallParticipant) {
        scope.launch {
            if (mediaFlow != MediaFlow.P2P && participant.id != callId) {
                sendConnectMessage(participant.identity)
                return@launch
            }
            transport.clearParticipantSignals(callId, participant.identity)
            val connection = webrtcConnection ?: return@launch
            val offer = connection.createOfferSdp(participant) ?: return@launch

            val signal = Signal.Builder()
                .setEvent(SignalEvent.OFFER)
                .setSdp(offer.description)
                .setCallId(callId)
                .setSessionId(sessionId)
                .apply {
                    if (mediaFlow == MediaFlow.P2P)
                        setTo(participant.identity.toReceiver())
                    else
                        setTo(callId)
                }
                .build()
            sendSignalMessage(signal)
        }
    }

    /**
     * Fails when there is no connection.
     */
    override suspend fun getParticipantStats(id: String, clientId: String): Result<RTCStatsReport> {
        return webrtcConnection?.getParticipantStats(id, clientId)
            ?: Result.failure(Exception("Failed to get participant stats"))
    }

    /**
     * Entries for the server peer are relabelled with the local participant's identity. For
     * example, (callId, report) becomes (local identity, report). Without a connection the list is
     * empty.
     */
    override suspend fun getStats(): List<Pair<ParticipantIdentity, RTCStatsReport>> {
        return webrtcConnection?.getStats()?.map {
            val (participant, stats) = it
            if (participant.id == callId)
                call.localParticipant.participantIdentity() to stats
            else it
        } ?: listOf()
    }

    /**
     * Null when there is no connection.
     */
    override fun getParticipantPeerConnectionState(identity: ParticipantIdentity): PeerConnection.PeerConnectionState? {
        return webrtcConnection?.getParticipantPeerConnectionState(identity)
    }


    /* Internal */

    internal suspend fun sendIceMessage(
        participant: CallParticipant,
        iceCandidate: IceCandidate
    ): Result<Signal> {
        // Copies the candidate's sdp, mid and line index, addressed to the participant's receiver.
        val ice = Ice.Builder()
            .candidate(iceCandidate.sdp)
            .sdpMid(iceCandidate.sdpMid)
            .sdpMLineIndex(iceCandidate.sdpMLineIndex)
            .build()
        val signal = Signal.Builder()
            .setEvent(SignalEvent.ICE)
            .setSessionId(sessionId)
            .setTo(participant.identity.toReceiver())
            .setCallId(callId)
            .setIce(ice)
            .build()
        return sendSignalMessage(signal)
    }

    /**
     * Any existing peer connection and queued signals for the identity are dropped before CONNECT
     * is sent.
     */
    internal suspend fun sendConnectMessage(identity: ParticipantIdentity): Result<Signal> {
        removeParticipantAndClosePeerConnection(identity)
        val signal = Signal.Builder()
            .setEvent(SignalEvent.CONNECT)
            .setSessionId(sessionId)
            .setCallId(callId)
            .setTo(identity.toReceiver())
            .build()
        return sendSignalMessage(signal)
    }

    /**
     * Addressed to the call id only in P2P; otherwise no recipient is set. The send result is
     * ignored.
     */
    internal suspend fun sendMediaConnected() {
        val signal = Signal.Builder()
            .setEvent(SignalEvent.MEDIA_CONNECTED)
            .setSessionId(sessionId)
            .setCallId(callId)
            .apply {
                if (call.mediaFlow == MediaFlow.P2P)
                    setTo(call.id)
            }
            .build()
        sendSignalMessage(signal)
    }

    /**
     * On success, returns the participants listed in the reply signal rather than those requested.
     */
    suspend fun sendInvite(participants: List<String>): Result<List<Participant>> {
        val signal = Signal.Builder()
            .setEvent(SignalEvent.INVITE)
            .setSessionId(sessionId)
            .setCallId(callId)
            .setParticipants(participants.map {
                Participant.Builder()
                    .id(it)
                    .build()
            })
            .build()
        val result = sendSignalMessage(signal)
        val err = result.exceptionOrNull()
        if (err == null)
            return Result.success(result.getOrThrow().participants)
        else
            return Result.failure(err)
    }

    suspend fun sendScreenShare(enable: Boolean): Result<Signal> {
        val signal = Signal.Builder()
            .setEvent(if (enable) SignalEvent.SCREEN_SHARE_ON else SignalEvent.SCREEN_SHARE_OFF)
            .setCallId(callId)
            .setSessionId(sessionId)
            .build()
        return sendSignalMessage(signal)
    }

    /**
     * Order: local registry, then the transport's queued signals for the identity, then the peer
     * connection, then the listener.
     */
    private suspend fun removeParticipantAndClosePeerConnection(identity: ParticipantIdentity) {
        participants.removeParticipant(identity)
        transport.clearParticipantSignals(callId, identity)
        webrtcConnection?.leaveParticipant(identity)
        participantListener?.onPeerConnectionClosed(identity.id, identity.clientId)
    }

    /**
     * The send result is ignored here and in the next two methods.
     */
    suspend fun sendMute(isMuted: Boolean) {
        val signal = Signal.Builder()
            .setEvent(if (isMuted) SignalEvent.MUTE else SignalEvent.UNMUTE)
            .setSessionId(sessionId)
            .setCallId(callId)
            .build()
        sendSignalMessage(signal)
    }

    suspend fun sendVideoEnable(videoEnabled: Boolean) {
        val signal = Signal.Builder()
            .setEvent(if (videoEnabled) SignalEvent.VIDEO_ON else SignalEvent.VIDEO_OFF)
            .setCallId(callId)
            .setSessionId(sessionId)
            .build()
        sendSignalMessage(signal)
    }

    suspend fun sendHold(isHold: Boolean) {
        val signal = Signal.Builder()
            .setEvent(if (isHold) SignalEvent.HOLD else SignalEvent.UNHOLD)
            .setCallId(callId)
            .setSessionId(sessionId)
            .build()
        sendSignalMessage(signal)
    }

    /**
     * Requests SFU flow. Only after a successful send does handleSwitchCall create the server peer
     * and offer it.
     */
    suspend fun switchCallType(): Result<Boolean> {
        val signal = Signal.Builder()
            .setMediaFlow(MediaFlow.SFU)
            .setEvent(SignalEvent.SWITCH_MEDIA_FLOW)
            .setCallId(callId)
            .setSessionId(sessionId)
            .build()
        sendSignalMessage(signal).onFailure { err ->
            return Result.failure(err)
        }.onSuccess {
            handleSwitchCall()
            return Result.success(true)
        }
        return Result.success(true)
    }

    /**
     * Same steps as createServerParticipantAndSendOffer, but the send result is discarded.
     */
    suspend fun handleSwitchCall() {
        val participant = CallParticipant(ParticipantIdentity(callId))
        participants.addParticipant(participant)
        webrtcConnection?.let { connection ->
            connection.createOfferSdp(participant)?.let { offer ->
                val signal = Signal.Builder()
                    .setEvent(SignalEvent.OFFER)
                    .setSdp(offer.description)
                    .setCallId(callId)
                    .setSessionId(sessionId)
                    .setTo(callId)
                    .build()
                sendSignalMessage(signal)
            }
        }
    }

    /**
     * Signals the validator rejects fail at once with NotAllowed. Otherwise the caller suspends
     * until the transport's closure resumes the continuation. No cancellation handler is
     * registered here.
     */
    internal suspend fun sendSignalMessage(signal: Signal): Result<Signal> {
        return if (SendSignalValidator.canSendSignal(signal, call)) {
            suspendCancellableCoroutine { continuation ->
                transport.sendSignal(signal, callId, CallConnectionClientSendSignalMessageClosure(continuation))
            }
        } else
            Result.failure(SceytCallException.NotAllowed(null, "Can't send signal: ${signal.event}"))
    }
}
