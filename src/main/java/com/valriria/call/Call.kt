/*
 * Drives a single call from join to teardown: it joins through a connection client, reacts to call
 * signals, keeps the list of remote participants, sends local media changes and releases
 * everything when the call ends. Incoming signals enter through onSignalReceived, pass a
 * validator, go to a handler that edits the synchronized participants list (mostly via
 * updateCallParticipant), and are then passed on to the connection client. WebRTC callbacks arrive
 * through the two inner listener classes. Local toggles run on a scope limited to one parallel
 * task. Until the join is acknowledged and a session id exists, they are queued in pendingEvents
 * and flushed by handleJoinAck. Every change reaches registered listeners through
 * notifyCallEventChange on the main thread.
 */
package com.valriria.call

import android.content.Intent
import android.util.Size
import com.valriria.CallClient
import com.valriria.Constants.CREATED_BY_KEY
import com.valriria.Constants.REASON_KEY
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.calllisteners.CallEventsListenerImpl
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.managers.ActiveSpeakerManager
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.statemachines.CallStateMachine.validateTransition
import com.valriria.call.statemachines.ParticipantStateMachine.validateConnectionStateTransition
import com.valriria.call.statemachines.ParticipantStateMachine.validateStateTransition
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.call.tracks.ScreenCapturer.Companion.SCREEN_CAPTURE_FPS
import com.valriria.call.tracks.ScreenCapturer.Companion.SCREEN_CAPTURE_HEIGHT
import com.valriria.call.tracks.ScreenCapturer.Companion.SCREEN_CAPTURE_WIDTH
import com.valriria.call.validators.ReceiveSignalValidator
import com.valriria.call.validators.SendSignalValidator
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.isMe
import com.valriria.extensions.participantIdentity
import com.valriria.extensions.toCallParticipant
import com.valriria.extensions.toIdentity
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.RTCClient
import com.valriria.rtcclient.model.ParticipantStatsReport
import com.valriria.rtcclient.rtclisteners.CallEventListener
import com.valriria.rtcclient.rtclisteners.ParticipantListener
import com.valriria.transport.Transport
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant as SignalParticipant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.VideoTrack

/**
 * Active handle for one call.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class Call internal constructor(participants: List<Participant>,
                                private var _sessionId: String,
                                private var _mediaFlow: MediaFlow,
                                private var _metadata: Map<String, String>?,
                                private var _createdBy: String,
                                private var _localParticipant: Participant,
                                public val id: String,
                                public val videoCall: Boolean,
) {

    /**
     * Holds the log tag and the helper that derives the current user's identity from the local
     * participant.
     */
    companion object {
        private const val TAG = "Call"

        /**
         * Reads _localParticipant each time it is called, so after the local participant is
         * replaced (for example with a new clientId) later checks use the new identity.
         */
        internal fun Call.currentUserIdentity(): ParticipantIdentity =
                _localParticipant.participantIdentity()
    }


    // One at a time, in the order launched: the user's toggles apply as called
    private val scope by lazy { CoroutineScope(CoroutineContextProvider.default + Dispatchers.Default.limitedParallelism(1)) }

    /**
     * Listeners keyed by caller-chosen strings. Registering again under the same key replaces the
     * earlier listener. The concurrent map lets registration happen while notifications iterate on
     * the main thread.
     */
    private var callEventsListeners = ConcurrentHashMap<String, CallEventsListenerImpl>()

    /**
     * Created on the first join and reused if join runs again. It is destroyed and set back to
     * null by clearCallSources, so every use goes through a safe call and does nothing once the
     * call has ended.
     */
    internal var callConnectionClient: CallConnectionClient? = null

    /**
     * Replaced by a fresh manager on each startScreenShare. It stays null until then, and also
     * when no CallClient instance is available.
     */
    private var screenShareMediaManager: ScreenShareMediaManager? = null

    /**
     * Lazy, so no speaker tracking exists until handleJoinAck or a participant update first
     * touches it.
     */
    private val activeSpeakerManager by lazy { ActiveSpeakerManager(this) }

    /** Remote participants; guarded by synchronizing on the list itself. */
    private val participants =
            Collections.synchronizedList(participants.filter {
                // Constructor properties are assigned before this initializer runs, so
                // currentUserIdentity already sees the local participant and drops it from the
                // remote list.
                !(it.isMe(currentUserIdentity()))
            }.toMutableList())

    private val joinCallMutex by lazy { Mutex() }

    // Only transitions accepted by the state machine are applied and reported
    private var _state: CallState = CallState.Idle
        set(value) {
            // validateTransition returns the state to adopt. If that equals the current one (a
            // repeated or rejected transition), nothing is stored and listeners are not called.
            val newState = field.validateTransition(value)
            if (field == newState) return
            field = newState
            notifyCallEventChange { it.onCallStateChanged(this@Call, newState) }
        }

    /**
     * Looked up from the client singleton on each access rather than kept in a field.
     */
    private val transport: Transport get() = CallClient.requireInstance().transport


    /**
     * Makes start and stop of screen sharing run one after the other, so the swap of
     * oldVideoTracks and the local video tracks never interleaves.
     */
    private val screenShareMutex by lazy { Mutex() }

    /**
     * Events queued before the session exists. Being a priority queue, poll hands them out in
     * PendingCallEvent's own ordering, not necessarily in the order they were added.
     */
    private val pendingEvents by lazy { PriorityBlockingQueue<PendingCallEvent>() }

    /**
     * Camera tracks put aside while the screen track replaces them; onScreenShareStopped restores
     * and clears them.
     */
    private val oldVideoTracks = mutableListOf<SCTVideoTrack>()

    /**
     * Read-only views over the backing fields, which handleJoinAck and updateCallOnSync overwrite.
     */
    val createdBy: String get() = _createdBy

    val state: CallState get() = _state

    val mediaFlow: MediaFlow get() = _mediaFlow

    val metadata: Map<String, String>? get() = _metadata

    val sessionId: String get() = _sessionId

    val localParticipant: Participant get() = _localParticipant

    /**
     * Runs on the call scope. A closed call fails at once. A call that is already connecting or
     * connected reports success immediately, without waiting for the running attempt. Otherwise it
     * marks the call and local participant as connecting and runs the join under a one-minute
     * timeout.
     */
    internal fun join(options: JoinCallOptions, callback: (Result<Call>) -> Unit) {
        scope.launch {
            if (state is CallState.Closed) {
                callback(Result.failure(Exception("Could not join to call. Call is closed")))
                return@launch
            }

            if (state == CallState.Connecting || state == CallState.Connected) {
                callback(Result.success(this@Call))
                return@launch
            }

            // Set before any suspension, so a second join arriving meanwhile takes the connecting
            // branch above instead of starting another attempt.
            _state = CallState.Connecting

            _localParticipant = _localParticipant.withUpdatedStates(
                    newState = ParticipantState.Idle,
                    newConnectionState = ParticipantConnectionState.Connecting,
                    notifyIfUpdated = true
            )

            // Reuses a client left from an earlier attempt; only the first join builds one.
            val connectionClient = callConnectionClient ?: initCallConnectionClient(options.useMediaProxy).also {
                callConnectionClient = it
            }

            try {
                // 1.minutes.inWholeMilliseconds is 60000 ms. The join closure is also handed the
                // callback.
                withTimeout(1.minutes.inWholeMilliseconds,
                        CallJoinClosure(connectionClient, options, this@Call, callback))
            } catch (e: TimeoutCancellationException) {
                // The call is ended before the callback runs. endCallWithReason cancels the
                // scope's children, including this coroutine, but the callback below is an
                // ordinary call with no suspension point, so it still runs.
                endCallWithReason(EndCallReason.Closed("Not connected."))
                callback(Result.failure(Throwable("Not connected")))
            }
        }
    }

    /**
     * The RTC client is created with this call and the media-proxy flag. Both listeners are
     * attached before the client is returned, so no connection or track event happens before they
     * exist.
     */
    private fun initCallConnectionClient(useMediaProxy: Boolean): CallConnectionClient {
        return CallConnectionClient(call = this,
                transport = transport,
                webrtcConnection = RTCClient(this, useMediaProxy)
        ).also {
            it.setCallEventListener(CallEventListenerImpl())
            it.setParticipantListener(ParticipantListenerImpl())
        }
    }


    /**
     * The detection start must come first; both flow collections are launched in the call scope,
     * so clearCallSources stops them with the other children.
     */
    private fun startActiveSpeakerDetection() {
        activeSpeakerManager.start()
        collectActiveSpeakerChanges()
    }

    private fun collectActiveSpeakerChanges() {
        // Each emission is forwarded to listeners as-is; collection lasts until the scope's
        // children are cancelled.
        activeSpeakerManager.activeSpeakers.onEach { speakingStates ->
            notifyCallEventChange { it.onActiveSpeakersChanged(this@Call, speakingStates) }
        }.launchIn(scope)

        activeSpeakerManager.dominantSpeaker.onEach { speakerInfo ->
            notifyCallEventChange { it.onDominantSpeakerChanged(this@Call, speakerInfo) }
        }.launchIn(scope)
    }

    /**
     * Handles the server's answer to a join. It marks the call connected, then stores the session
     * id and metadata. The metadata must contain the creator; without it the call is left and
     * closed. It then marks the local participant joined, merges the listed remote participants,
     * starts speaker detection and finally flushes queued events. The flush must come after the
     * session id is stored, because sendEventOrAddToPending only sends directly once that id is
     * non-blank.
     */
    internal fun handleJoinAck(signal: Signal): Result<Call> {
        _state = CallState.Connected

        val sessionId = signal.sessionId
        val metadata = signal.metadata
        this._sessionId = sessionId
        this._metadata = metadata
        // With no creator in the metadata, leave() informs the server (or cancels a join not yet
        // started), and the explicit Closed end carries the error text as the reason.
        val createdBy = metadata[CREATED_BY_KEY] ?: run {
            val error = Exception("No createdBy in metadata")
            leave()
            endCallWithReason(EndCallReason.Closed(error.message))
            return Result.failure(error)
        }

        this._createdBy = createdBy

        _localParticipant = _localParticipant.withUpdatedStates(
                newState = ParticipantState.Joined,
                newConnectionState = ParticipantConnectionState.Connected,
                notifyIfUpdated = true
        )



        // Add other participants
        signal.participants
                ?.map {
                    // Converts each listed participant; the local identity is then filtered out so
                    // the local user is never added as remote.
                    it.toCallParticipant()
                }
                ?.filter { !it.isMe(currentUserIdentity()) }

                ?.forEach {
                    // Adds participants not yet known and refreshes the ones already in the list.
                    upsertParticipant(it)
                }


        startActiveSpeakerDetection()


        // Queued toggles and invites now go straight to the connection client.
        sendPendingEvents()

        return Result.success(this)
    }

    /**
     * Sends a queued event back through its normal send or Impl function. Because the session id
     * is set by the time events are flushed, each one is now sent instead of being queued again.
     */
    internal suspend fun processEvent(event: PendingCallEvent) = when (event) {
        is PendingCallEvent.AddParticipant -> addParticipantsImpl(event.ids)
        is PendingCallEvent.Invite -> inviteParticipantImpl(event.id)
        is PendingCallEvent.Mute -> sendMuteSignal(event.muted)
        is PendingCallEvent.ScreenShare -> sendScreenShareStarted(event.started)
        is PendingCallEvent.SwitchMediaFlow -> switchToSfuImpl(event.callBack)
        is PendingCallEvent.Video -> sendVideoEnabledSignal(event.enabled)
        is PendingCallEvent.Hold -> sendHoldSignal(event.hold)
    }

    /**
     * Drains the queue until poll returns null. Suspend events run inline, one after another,
     * inside this coroutine. Async events get their own coroutine on the same scope, so they do
     * not hold up the rest of the drain.
     */
    private fun sendPendingEvents() = scope.launch {
        while (true) {
            val event = pendingEvents.poll() ?: break
            when (event.processingStrategy) {
                ProcessingStrategy.Suspend -> processEvent(event)
                ProcessingStrategy.Async -> scope.launch(block = CallSendPendingEventsClosure(event, this@Call))
            }
        }
    }

    /**
     * If the connection client can still cancel a join that has not started, the call just closes
     * locally and no signal is sent. Otherwise a LEAVE signal is sent and the call ends at once as
     * Left, without waiting for the server.
     */
    internal fun leave() {
        val cancelledCallBeforeStart = callConnectionClient?.cancelJoinIfPossible() ?: false
        if (cancelledCallBeforeStart)
            endCallWithReason(EndCallReason.Closed())
        else {
            // NonCancellable replaces the scope's job as the parent, so the cancelChildren inside
            // endCallWithReason right after this cannot stop the LEAVE send.
            scope.launch(NonCancellable) {
                val leaveSignal = CallConnectionClient.makeSignal(this@Call) { setEvent(SignalEvent.LEAVE) }
                transport.sendSignal(leaveSignal, CallClient.CLIENT_QUEUE_ID, null)
            }
            // End call locally immediately, server will be updated via signal
            endCallWithReason(EndCallReason.Left)
        }
    }

    /**
     * Ignores signals the validator rejects for the current state. Otherwise it extracts the
     * sender identity, runs the handler for the event and then forwards the signal to the
     * connection client. Events without a handler are only forwarded.
     */
    internal fun onSignalReceived(signal: Signal) {
        // Validate if signal should be handled in current state
        if (!ReceiveSignalValidator.canHandleSignal(signal, this)) {
            CallLog.w("Call", "Cannot handle signal ${signal.event} in current call state")
            return
        }
        val (id, clientId) = signal.fromIdentity()
        // A signal with no event returns here, so it is also never forwarded to the connection
        // client.
        when (signal.event ?: return) {
            SignalEvent.INVITE -> onInviteSignal(signal)
            SignalEvent.JOIN -> onJoinSignal(signal)
            SignalEvent.RINGING -> onRingingSignal(signal)
            SignalEvent.NO_ANSWER -> onNoAnswerSignal(signal)
            SignalEvent.DECLINE -> onDeclineSignal(signal)
            SignalEvent.LEAVE -> onLeaveSignal(signal)
            SignalEvent.MUTE -> onParticipantMuteChanged(id, clientId, true)
            SignalEvent.UNMUTE -> onParticipantMuteChanged(id, clientId, false)
            SignalEvent.HOLD -> onParticipantHoldChanged(id, clientId, true)
            SignalEvent.UNHOLD -> onParticipantHoldChanged(id, clientId, false)
            SignalEvent.VIDEO_ON -> onParticipantVideoChanged(id, clientId, true)
            SignalEvent.VIDEO_OFF -> onParticipantVideoChanged(id, clientId, false)
            SignalEvent.SCREEN_SHARE_ON -> onParticipantScreenShareChanged(id, clientId, true)
            SignalEvent.SCREEN_SHARE_OFF -> onParticipantScreenShareChanged(id, clientId, false)
            SignalEvent.SWITCH_MEDIA_FLOW -> onMediaFlowChangedSignal(signal)
            SignalEvent.CLOSE -> onClosedSignal(signal)
            else -> {}
        }

        // Runs after the local handler. If that handler ended the call (CLOSE, or the local
        // client's own LEAVE), the client is already null and nothing is forwarded.
        callConnectionClient?.onSignal(signal)
    }

    /**
     * For P2P, true once any remote participant's connection state is Connected. For SFU, true
     * when the peer connection keyed by the call's id reports CONNECTED; with no client that
     * comparison is false.
     */
    internal fun needSendMediaConnected(): Boolean = when (mediaFlow) {
        MediaFlow.P2P -> synchronized(participants) {
            participants.any { it.connectionState == ParticipantConnectionState.Connected }
        }

        MediaFlow.SFU -> callConnectionClient?.getParticipantPeerConnectionState(
            ParticipantIdentity(id)) == PeerConnection.PeerConnectionState.CONNECTED
    }

    /**
     * Clears the local mute, hold, video and screen-share flags and moves the local participant to
     * the reason's state with connection Idle. A Closed reason does this silently and also resets
     * every remote participant to Idle/Idle without notifying. Any other reason only sets remote
     * connection states to Idle, with notifications.
     */
    private fun releaseParticipantsStates(reason: EndCallReason) {
        _localParticipant = _localParticipant.copy(muted = false, onHold = false, videoEnabled = false,
            screenSharing = false).withUpdatedStates(reason.localParticipantState,
            ParticipantConnectionState.Idle, notifyIfUpdated = reason !is EndCallReason.Closed)
        synchronized(participants) {
            for (participant in participants) {
                if (reason is EndCallReason.Closed)
                    participant.updateCallParticipantStates(ParticipantState.Idle, ParticipantConnectionState.Idle, notifyIfUpdated = false)
                else
                    participant.updateCallParticipantConnectionState(ParticipantConnectionState.Idle, true)
            }
        }
    }

    /**
     * Returns null when the client singleton has no application, and then startScreenShare does
     * nothing. The listener routes the manager's start and stop back into this call.
     */
    private fun initScreenShareMediaManager(): ScreenShareMediaManager? {
        val app = CallClient.instance?.application ?: return null
        return ScreenShareMediaManager(app, object : ScreenShareMediaManager.OnScreenShareListener {
            override fun onScreenShareStarted(track: SCTVideoTrack) = this@Call.onScreenShareStarted(track)
            override fun onScreenShareStopped() = this@Call.onScreenShareStopped()
        })
    }

    /**
     * Under the screen-share mutex it turns the camera off and swaps the screen track into the
     * connection. It then saves the camera tracks and makes the screen track the only local video
     * track. Listeners are notified, and the screen-share signal is sent or queued.
     */
    private fun onScreenShareStarted(track: SCTVideoTrack) {
        scope.launch {
            screenShareMutex.withLock {
                setVideoEnabledImpl(false)
                callConnectionClient?.replaceLocalVideoTrack(track, true)
                // Saved after video is disabled; setVideoEnabledImpl only changes videoEnabled, so
                // the list still holds the camera tracks.
                oldVideoTracks.addAll(_localParticipant.videoTracks)
                _localParticipant = _localParticipant.copy(screenSharing = true, videoTracks = listOf(track))
                notifyCallEventChange {
                    it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(true))
                }
                sendScreenShareStarted(true)
            }
        }
    }

    /**
     * A stop without an active share returns early, so stopping twice is harmless. The first saved
     * camera track goes back into the connection when one exists. The full saved list becomes the
     * local video tracks again and the stash is emptied before listeners are told.
     */
    private fun onScreenShareStopped() {
        scope.launch {
            screenShareMutex.withLock {
                val localParticipant = _localParticipant
                if (!localParticipant.screenSharing) return@withLock

                val firstOldTrack = oldVideoTracks.firstOrNull()
                if (firstOldTrack != null)
                    callConnectionClient?.replaceLocalVideoTrack(firstOldTrack, false)

                _localParticipant = _localParticipant.copy(
                        videoTracks = oldVideoTracks.toList(),
                        screenSharing = false)

                oldVideoTracks.clear()
                notifyCallEventChange { it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(false)) }
                sendScreenShareStarted(false)
            }
        }
    }

    /**
     * Handlers for remote video, screen-share, mute and hold changes copy one flag into the list
     * entry that exactly matches id and clientId. A sender not in the list is ignored and no event
     * is sent.
     */
    private fun onParticipantVideoChanged(id: String, clientId: String, isEnabled: Boolean) {
        val participant = updateCallParticipant(id, clientId) { copy(videoEnabled = isEnabled) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.Video(isEnabled, null)) }
    }

    private fun onParticipantScreenShareChanged(id: String, clientId: String, isEnabled: Boolean) {
        val participant = updateCallParticipant(id, clientId) { copy(screenSharing = isEnabled) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.ScreenShare(isEnabled)) }
    }

    private fun onParticipantMuteChanged(id: String, clientId: String, mute: Boolean) {
        val participant = updateCallParticipant(id, clientId) { copy(muted = mute) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.Mute(mute)) }
    }

    private fun onParticipantHoldChanged(id: String, clientId: String, hold: Boolean) {
        val participant = updateCallParticipant(id, clientId) { copy(onHold = hold) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.Hold(hold)) }
    }

    /**
     * A placeholder entry with the sender's id and an empty clientId first gets the real clientId.
     * A known sender moves to Ringing; an unknown sender is added as a new participant in Ringing.
     */
    private fun onRingingSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        var participant = updateParticipantClientId(identity.id, identity.clientId)
        if (participant != null)
            participant.updateCallParticipantState(ParticipantState.Ringing, true, null)
        else addNewParticipantAndNotifyStateChange(identity, ParticipantState.Ringing, null)
    }

    /**
     * As with ringing, but the participant becomes Declined with connection Idle, and the
     * REASON_KEY value from the metadata is passed on as the reason.
     */
    private fun onDeclineSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        var participant = updateParticipantClientId(identity.id, identity.clientId)
        if (participant != null)
            participant.updateCallParticipantStates(ParticipantState.Declined, ParticipantConnectionState.Idle,
                    signal.metadata[REASON_KEY], true)
        else addNewParticipantAndNotifyStateChange(identity, ParticipantState.Declined, signal.metadata[REASON_KEY])
    }

    /**
     * Listeners first get onParticipantsAdded and then the state change. If the identity is the
     * local user, nothing is added and nothing is reported.
     */
    private fun addNewParticipantAndNotifyStateChange(identity: ParticipantIdentity, newState: ParticipantState, reason: String?) {
        val newParticipant = Participant(id = identity.id, clientId = identity.clientId)
        val isAdded = addRemoteParticipantToList(newParticipant)
        if (isAdded) {
            notifyCallEventChange { it.onParticipantsAdded(this, listOf(newParticipant)) }
            // The lookup by id and clientId finds the entry just added and replaces it with the
            // updated copy.
            newParticipant.updateCallParticipantState(newState, true, reason)
        }
    }

    /**
     * Only the local user's exact client ends the call. A LEAVE from another client of the same
     * user is handled like any remote participant, and unknown senders are ignored.
     */
    private fun onLeaveSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        val id = identity.id
        val clientId = identity.clientId
        if (id == _localParticipant.id && clientId == _localParticipant.clientId) {
            endCallWithReason(EndCallReason.Left)
            return
        }
        val leftParticipant = updateParticipantClientId(id, clientId) ?: return
        leftParticipant.updateCallParticipantStates(ParticipantState.Left, ParticipantConnectionState.Idle, null, true)
    }

    /**
     * Any listed entry carrying the local user's id, whatever its clientId, ends the call with
     * NoAnswer. The loop still goes on and marks the remaining listed participants NoAnswer with
     * connection Idle.
     */
    private fun onNoAnswerSignal(signal: Signal) {
        signal.participants.forEach { participant ->
            val identity = participant.participantIdentity()
            val id = identity.id
            val clientId = identity.clientId

            if (id == _localParticipant.id) {
                endCallWithReason(EndCallReason.NoAnswer)
                return@forEach
            }

            // Also matches a placeholder with an empty clientId, so participants invited before
            // their client was known are still found.
            val foundParticipant = tryToFindParticipant(id, clientId) ?: return@forEach
            foundParticipant.updateCallParticipantStates(ParticipantState.NoAnswer, ParticipantConnectionState.Idle, null, true)
        }
    }

    private fun onMediaFlowChangedSignal(signal: Signal) {
        val mediaFlow = signal.mediaFlow
        updateMediaFlowAndNotifyIfNeeded(mediaFlow)
    }

    /**
     * Returns true only when the flow really changed, and only then notifies. updateCallOnSync
     * uses that result to decide whether to switch and reconnect.
     */
    private fun updateMediaFlowAndNotifyIfNeeded(mediaFlow: MediaFlow): Boolean {
        if (_mediaFlow === mediaFlow) return false
        _mediaFlow = mediaFlow
        notifyCallEventChange { it.onCallMediaFlowChanged(this) }
        return true
    }

    /**
     * An invite addressed to the local user is only processed while the call is still Idle. It
     * resets the local participant and adds any other clients of the same user that the signal
     * lists. Other participants in that signal are not added. An invite addressed to someone else
     * adds or updates everyone the signal lists.
     */
    private fun onInviteSignal(signal: Signal) {
        val isInviteToCall = signal.toIdentity().id == _localParticipant.id
        if (isInviteToCall) {
            if (state is CallState.Idle) {
                _localParticipant = _localParticipant.withUpdatedStates(ParticipantState.Idle, ParticipantConnectionState.Idle, null, true)
                // Other clients of the local user that were invited as well
                val carbonUsers = signal.participants?.filter { it.id == _localParticipant.id && it.clientId != _localParticipant.clientId }
                if (!carbonUsers.isNullOrEmpty())
                    handleInvitedParticipant(carbonUsers)
            }
            return
        }
        signal.participants?.let {
            handleInvitedParticipant(it)
        }
    }

    /**
     * A listed entry with an empty clientId matches every known client of that id. Otherwise id
     * and clientId must both match. For example, with b/c1 and b/c2 known, an entry for b with no
     * clientId updates both. Unmatched entries are added and reported together in one
     * onParticipantsAdded. Matched entries take the signal's state unless they are already Joined
     * or Ringing.
     */
    private fun handleInvitedParticipant(invitedParticipants: List<SignalParticipant>) {
        val invitedList = mutableListOf<Participant>()
        invitedParticipants.forEach { participant ->
            var existParticipants: List<Participant>
            synchronized(participants) {
                existParticipants = participants.filter {
                    if (participant.clientId.isEmpty()) it.id == participant.id
                    else (it.id == participant.id && it.clientId == participant.clientId)
                }
            }
            if (existParticipants.isEmpty()) {
                val newParticipant = participant.toCallParticipant()
                if (addRemoteParticipantToList(newParticipant)) {
                    invitedList.add(newParticipant)
                }
            } else {
                existParticipants.filter { it.state != ParticipantState.Joined && it.state != ParticipantState.Ringing }
                        .forEach {
                            it.updateCallParticipantState(participant.state, true, null)
                        }
            }
        }

        if (invitedList.isNotEmpty()) notifyCallEventChange { it.onParticipantsAdded(this, invitedList) }
    }

    /**
     * Takes the sender's own entry from the signal's participant list. If it is missing, or it is
     * the local user, the signal is ignored.
     */
    private fun onJoinSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        val id = identity.id
        val clientId = identity.clientId
        val participant = signal.participants.firstOrNull { it.id == id && it.clientId == clientId } ?: return
        val callParticipant = participant.toCallParticipant()
        if (callParticipant.isMe(currentUserIdentity())) return
        upsertParticipant(callParticipant)
    }

    private fun onClosedSignal(signal: Signal) {
        val reasonStr = signal.metadata[REASON_KEY]
        endCallWithReason(EndCallReason.Closed(reasonStr))
    }

    /**
     * Copies into new lists, so later changes to the caller's mutable lists do not reach the local
     * participant.
     */
    internal fun setLocalParticipantTracks(localAudioTracks: MutableList<SCTAudioTrack>, localVideoTracks: MutableList<SCTVideoTrack>) {
        _localParticipant = _localParticipant.copy(videoTracks = ArrayList(localVideoTracks), audioTracks = ArrayList(localAudioTracks))
    }

    /**
     * Applies a server snapshot of the call on the scope. It overwrites session data and switches
     * the connection when the flow has just become SFU. It then sorts each listed participant: the
     * local user, unknown participants, or known participants needing a refresh. Finally it adds
     * the new ones and, while connected, asks the client to connect to the new participants and to
     * known ones that need it.
     */
    internal fun updateCallOnSync(call: CallData) {
        scope.launch {
            _sessionId = call.sessionId
            _metadata = call.metadata
            _createdBy = call.createdBy
            val updatedMediaFlow = call.mediaFlow
            val isMediaFlowUpdated = updateMediaFlowAndNotifyIfNeeded(updatedMediaFlow)

            if (isMediaFlowUpdated && _mediaFlow == MediaFlow.SFU) {
                callConnectionClient?.handleSwitchCall()
            }

            CallLog.d("CallSync", "updateCallOnSync: ${call.participants?.map { it.toString() }}, callId: $id")

            val newParticipantsSignals = mutableListOf<SignalParticipant>()
            val existingParticipantsSignals = mutableListOf<SignalParticipant>()

            // Order matters for the local entry: if it reports Left the call ends and the whole
            // sync stops. Any other local state is skipped.
            call.participants?.forEach { signalParticipant ->
                val participant = signalParticipant.toCallParticipant()

                val isMe = participant.isMe(currentUserIdentity())
                if (isMe) {
                    // Control when left
                    if (participant.state == ParticipantState.Left) {
                        endCallWithReason(EndCallReason.Left)
                        return@launch
                    }
                    return@forEach
                }

                val id = signalParticipant.id
                val clientId = signalParticipant.clientId
                // An entry not found, even as an empty-clientId placeholder, is collected to be
                // added after the loop.
                val findParticipant = tryToFindParticipant(id, clientId)
                if (findParticipant == null) {
                    newParticipantsSignals.add(signalParticipant)
                    return@forEach
                }

                // Entries without a clientId only count as present. They are neither refreshed nor
                // reconnected.
                if (signalParticipant.clientId.isNotEmpty()) {

                    updateCallParticipantAndNotifyUpdates(participant)

                    // Reestablish connection if not connected or the media flow changed
                    if (signalParticipant.state == ParticipantState.Joined
                        && (isMediaFlowUpdated
                                || (findParticipant.connectionState !in arrayOf(
                            ParticipantConnectionState.Connected,
                            ParticipantConnectionState.Connecting,
                            ParticipantConnectionState.Reconnecting
                        )))
                    ) {
                        existingParticipantsSignals.add(signalParticipant)
                    }
                }
            }

            // New participants are added in one batch and announced once. The local user was
            // already skipped in the loop.
            if (newParticipantsSignals.isNotEmpty()) {
                val newParticipants = newParticipantsSignals.map { it.toCallParticipant() }
                addParticipantsToList(newParticipants)
                notifyCallEventChange {
                    it.onParticipantsAdded(this@Call, newParticipants)
                }
            }

            // Reconnection happens only for a connected call. Before the join is acknowledged,
            // participants are only added to the list.
            if (state == CallState.Connected) {
                (newParticipantsSignals + existingParticipantsSignals).takeIf { it.isNotEmpty() }
                    ?.let { callConnectionClient?.connectToParticipantsOnSync(newParticipantsSignals + existingParticipantsSignals) }
            }
        }
    }

    // After this call should clear all resources
    internal fun endCallWithReason(reason: EndCallReason) {
        clearCallSources()

        releaseParticipantsStates(reason)

        if (_state !is CallState.Closed) {
            _state = reason.state
        }

        val params = listOf(
            "endCallWithReason: $reason",
            ", callId: $id",
            ", state: $_state"
        ).joinToString("")
        CallLog.d("Call", params)
    }

    /**
     * Cancels every running coroutine of the call, including speaker-flow collectors and any
     * queued notifications not yet delivered. It stops speaker detection, destroys and drops the
     * connection client, stops screen sharing, discards the transport's signals for this call id
     * and releases the local tracks.
     */
    private fun clearCallSources() {
        scope.coroutineContext.cancelChildren()
        activeSpeakerManager.stop()

        callConnectionClient?.destroy()
        callConnectionClient = null

        screenShareMediaManager?.stopScreenShare()

        transport.clearCallSignals(id)

        _localParticipant.clearTracks()
    }

    /**
     * Does nothing when the requested value already holds. Otherwise it records the flag first and
     * then applies it to the connection client, if one exists.
     */
    private suspend fun setVideoEnabledImpl(enable: Boolean) {
        if (enable == _localParticipant.videoEnabled) return

        _localParticipant = _localParticipant.copy(videoEnabled = enable)
        callConnectionClient?.videoEnable(enable)
    }

    /**
     * Once a session exists it asks the client to switch the call type. The flow becomes SFU only
     * on success, and the callback gets the client's result, or a failure when there is no client.
     * Before a session exists the request is queued, replacing any earlier queued switch together
     * with that earlier callback.
     */
    private suspend fun switchToSfuImpl(callBack: (Result<Boolean>) -> Unit) {
        sendEventOrAddToPending(
            {
                val result = callConnectionClient?.switchCallType()
                if (result?.isSuccess == true) {
                    updateMediaFlowAndNotifyIfNeeded(MediaFlow.SFU)
                }
                callBack(result ?: Result.failure(Exception("Failed to switch to SFU")))
            },
            {
                PendingCallEvent.SwitchMediaFlow(callBack)
            },
            {
                it is PendingCallEvent.SwitchMediaFlow
            }
        )
    }

    /**
     * Queued requests are replaced only by a request with the identical id list; different lists
     * wait side by side. On success the returned invitees are appended without a self check and
     * announced; failures are only logged.
     */
    private suspend fun addParticipantsImpl(invitees: List<String>) {
        sendEventOrAddToPending(
            {
                val result = callConnectionClient?.sendInvite(invitees)
                result
                    ?.onSuccess {
                        val callParticipants = it.map { inviteParamsItem -> inviteParamsItem.toCallParticipant() }
                        addParticipantsToList(callParticipants)
                        notifyCallEventChange {
                            it.onParticipantsAdded(this@Call, callParticipants)
                        }
                    }
                    ?.onFailure { exception ->
                        CallLog.e("Call", "Failed to invite participants: ${exception.message}")
                    }
            },
            {
                PendingCallEvent.AddParticipant(invitees)
            },
            {
                it is PendingCallEvent.AddParticipant && it.ids == invitees
            }
        )
    }

    /**
     * The invite result goes through the same path as an incoming invite signal, so known
     * participants are updated rather than added twice.
     */
    private suspend fun inviteParticipantImpl(participantId: String) {
        sendEventOrAddToPending(
            doIfSessionCreated = {
                callConnectionClient?.sendInvite(listOf(participantId))?.onSuccess { ids ->
                    handleInvitedParticipant(ids)
                }
            },
            addToPending = { PendingCallEvent.Invite(participantId) },
            removeOldPredicate = { it is PendingCallEvent.Invite && it.id == participantId }
        )
    }

    /**
     * The screen-share, video, mute and hold senders keep at most one queued event of their kind.
     * For example, mute(true) then mute(false) before the session exists leaves a single
     * Mute(false).
     */
    private suspend fun sendScreenShareStarted(started: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendScreenShareStartedClosure(started),
            addToPending = { PendingCallEvent.ScreenShare(started) },
            removeOldPredicate = { it is PendingCallEvent.ScreenShare }
        )
    }

    internal suspend fun sendVideoEnabledSignal(enabled: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendVideoEnabledSignalClosure(enabled),
            addToPending = { PendingCallEvent.Video(enabled) },
            removeOldPredicate = { it is PendingCallEvent.Video }
        )
    }

    internal suspend fun sendMuteSignal(muted: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendMuteSignalClosure(muted),
            addToPending = { PendingCallEvent.Mute(muted) },
            removeOldPredicate = { it is PendingCallEvent.Mute }
        )
    }


    private suspend fun sendHoldSignal(hold: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendHoldSignalClosure(hold),
            addToPending = { PendingCallEvent.Hold(hold) },
            removeOldPredicate = { it is PendingCallEvent.Hold }
        )
    }

    // Sends right away once a session exists; until then the event is queued,
    // replacing older pending events matched by removeOldPredicate.
    private suspend fun sendEventOrAddToPending(
        doIfSessionCreated: suspend (CallConnectionClient) -> Unit,
        addToPending: () -> PendingCallEvent,
        removeOldPredicate: (PendingCallEvent) -> Boolean
    ) {
        if (_sessionId.isNotBlank()) {
            callConnectionClient?.let { client ->
                doIfSessionCreated(client)
            }
        } else {
            // Building, removing older matches and adding happen under the queue's lock, so two
            // queuers cannot both keep an event of the same kind.
            synchronized(pendingEvents) {
                val pendingEvent = addToPending()
                pendingEvents.removeAll { removeOldPredicate(it) }
                pendingEvents.add(pendingEvent)
                CallLog.d("Call", "Event added to pending: $pendingEvent")
            }
            // The join may have been acknowledged meanwhile, after the pending events were sent
            if (_sessionId.isNotBlank()) sendPendingEvents()
        }
    }

    /**
     * These participant updaters all go through updateCallParticipant using the receiver's id and
     * clientId. They therefore change the list entry rather than the receiver, and they return
     * null when no entry matches.
     */
    private fun Participant.updateCallParticipantState(state: ParticipantState, notifyIfUpdated: Boolean, reason: String? = null): Participant? {
        return updateCallParticipant(id, clientId) { withUpdatedState(state, reason, notifyIfUpdated) }
    }

    /**
     * Performs the same lookup and state transition as updateCallParticipantState.
     */
    private fun Participant.forceUpdateCallParticipantState(state: ParticipantState, notifyIfUpdated: Boolean, reason: String? = null): Participant? {
        return updateCallParticipant(id, clientId) { withUpdatedState(state, reason, notifyIfUpdated) }
    }

    private fun Participant.updateCallParticipantConnectionState(state: ParticipantConnectionState, notifyIfUpdated: Boolean): Participant? {
        return updateCallParticipant(id, clientId) {
            withUpdatedConnectionState(state, notifyIfUpdated)
        }
    }

    private fun updateCallParticipantConnectionState(id: String, clientId: String, state: ParticipantConnectionState, notifyIfUpdated: Boolean = true): Participant? {
        return updateCallParticipant(id, clientId) { withUpdatedConnectionState(state, notifyIfUpdated) }
    }

    private fun Participant.updateCallParticipantStates(state: ParticipantState, connectionState: ParticipantConnectionState,
                                                        reason: String? = null, notifyIfUpdated: Boolean = true): Participant? {
        return updateCallParticipant(id, clientId) {
            withUpdatedStates(state, connectionState, reason, notifyIfUpdated)
        }
    }

    /**
     * Applies the participant state first, then the connection state. notifyIfUpdated reaches only
     * the state step; the connection step always runs with its default of true.
     */
    private fun Participant.withUpdatedStates(newState: ParticipantState, newConnectionState: ParticipantConnectionState,
                                              reason: String? = null, notifyIfUpdated: Boolean = true): Participant {
        return withUpdatedState(newState, reason, notifyIfUpdated).withUpdatedConnectionState(newConnectionState)
    }

    /**
     * The lambda receives the participant produced by the transition and posts
     * onParticipantStateChanged with that participant's state. Whether it is invoked is left to
     * validateStateTransition.
     */
    private fun Participant.withUpdatedState(newState: ParticipantState, reason: String? = null, notifyIfUpdated: Boolean = true): Participant {
        return validateStateTransition(newState) { participant ->
            if (notifyIfUpdated) {
                notifyCallEventChange { it.onParticipantStateChanged(this@Call, participant, participant.state, reason) }
            }
        }
    }

    private fun Participant.withUpdatedConnectionState(newState: ParticipantConnectionState,
                                                      notifyIfUpdated: Boolean = true): Participant {
        return validateConnectionStateTransition(newState) { participant ->
            if (notifyIfUpdated) {
                notifyCallEventChange { it.onParticipantConnectionStateChanged(this@Call, participant, participant.connectionState) }
            }
        }
    }

    /**
     * Finds, transforms and writes back the entry inside one lock on the list, so concurrent
     * updates cannot overwrite each other. The updated copy is also handed to the active speaker
     * manager. Notifications launched by the transform are only posted here and reach listeners
     * later on the main thread.
     */
    private fun updateCallParticipant(id: String, clientId: String, update: Participant.() -> Participant): Participant? {
        synchronized(participants) {
            val index = participants.indexOfFirst { it.id == id && it.clientId == clientId }
            if (index >= 0) {
                val p = participants[index]
                val updatedParticipant = p.update()
                participants[index] = updatedParticipant
                activeSpeakerManager.updateParticipant(updatedParticipant)
                return updatedParticipant
            }
            return null
        }
    }

    /**
     * An unknown participant is added and announced. A known one is refreshed only when the
     * incoming clientId is non-empty; otherwise nothing changes.
     */
    private fun upsertParticipant(participant: Participant) {
        val existParticipant = tryToFindParticipant(participant.id, participant.clientId)
        if (existParticipant == null) {
            if (addRemoteParticipantToList(participant)) {
                notifyCallEventChange { it.onParticipantsAdded(this@Call, listOf(participant)) }
            }
        } else if (participant.clientId.isNotEmpty()) {
            updateCallParticipantAndNotifyUpdates(participant)
        }
    }

    /**
     * Gives a matching placeholder its clientId, then applies the incoming state. Each flag that
     * differs from the stored entry is replayed through its handler. For example, stored
     * muted=false and incoming muted=true stores muted=true and sends a Mute(true) event.
     */
    private fun updateCallParticipantAndNotifyUpdates(participant: Participant) {
        val (id, clientId) = participant.participantIdentity()
        val callParticipant = updateParticipantClientId(id, clientId)
        if (callParticipant != null) {
            participant.forceUpdateCallParticipantState(participant.state, notifyIfUpdated = true)

            if (callParticipant.muted != participant.muted) onParticipantMuteChanged(id, clientId, participant.muted)
            if (callParticipant.onHold != participant.onHold) onParticipantHoldChanged(id, clientId, participant.onHold)
            if (callParticipant.videoEnabled != participant.videoEnabled) onParticipantVideoChanged(id, clientId, participant.videoEnabled)
            if (callParticipant.screenSharing != participant.screenSharing) onParticipantScreenShareChanged(id, clientId, participant.screenSharing)
        }
    }

    /**
     * Returns null for an empty clientId. An exact match is returned unchanged. Otherwise the
     * first entry with the same id and an empty clientId is rewritten to carry this clientId: a
     * stored (u1, "") with an incoming (u1, "c7") becomes (u1, "c7").
     */
    private fun updateParticipantClientId(id: String, clientId: String): Participant? {
        if (clientId.isEmpty()) return null
        synchronized(participants) {
            val participant = participants.firstOrNull { it.id == id && it.clientId == clientId }
            if (participant != null) {
                return participant
            }
            val index = participants.indexOfFirst { it.id == id && it.clientId.isEmpty() }
            if (index != -1) {
                val p = participants[index].copy(clientId = clientId)
                participants[index] = p
                return p
            }
            return null
        }
    }

    /**
     * Returns false, adding nothing, when the participant is the local user; otherwise returns the
     * list's add result.
     */
    private fun addRemoteParticipantToList(participant: Participant): Boolean {
        synchronized(participants) {
            return participant.takeIf { !it.isMe(currentUserIdentity()) }?.let {
                participants.add(it)
            } ?: false
        }
    }

    /**
     * Appends all entries without the local-user check that addRemoteParticipantToList applies.
     */
    private fun addParticipantsToList(participants: List<Participant>): Boolean {
        synchronized(participants) {
            return this.participants.addAll(participants)
        }
    }

    /**
     * Unlike tryToFindParticipant this also searches the local participant and requires an exact
     * clientId, so track and stats callbacks can resolve the local user too.
     */
    private fun findParticipant(id: String, clientId: String): Participant? {
        synchronized(participants) {
            return (participants + _localParticipant).firstOrNull { it.id == id && it.clientId == clientId }
        }
    }

    /**
     * With an empty clientId any entry with that id matches. Otherwise the first entry matching
     * either exactly or as an empty-clientId placeholder is returned, whichever comes first in the
     * list.
     */
    private fun tryToFindParticipant(id: String, clientId: String): Participant? {
        return synchronized(participants) {
            if (clientId.isEmpty())
                participants.firstOrNull { it.id == id }
            else participants.firstOrNull { it.id == id && it.clientId == clientId || it.id == id && it.clientId.isEmpty() }
        }
    }

    /**
     * Posts to the main thread through the call scope, so a notification still pending when the
     * call ends is cancelled with the other children. The lambda runs when the post is handled, so
     * lambdas reading _localParticipant see its value at that time.
     */
    private fun notifyCallEventChange(event: (CallEventsListenerImpl) -> Unit) {
        scope.launch(Dispatchers.Main.immediate) {
            callEventsListeners.forEach {
                event(it.value)
            }
        }
    }

    /**
     * Two handles are equal when their call ids match, whatever their state.
     */
    override fun equals(other: Any?): Boolean {
        return other is Call && other.id == this.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /** Registers a listener. Callback methods are posted to the main thread when notified. */
    fun setListener(key: String, callListener: CallEventsListener) {
        callEventsListeners[key] = CallEventsListenerImpl(callListener)
    }

    /** Snapshot of local and currently known remote participants. */
    fun getParticipants(): List<Participant> {
        // Both snapshots are copies taken under the list lock; later changes do not affect lists
        // already returned.
        synchronized(participants) {
            return participants + localParticipant
        }
    }

    /** Snapshot of remote participants currently tracked by this call session. */
    fun getRemoteParticipants(): List<Participant> {
        synchronized(participants) {
            return participants.toList()
        }
    }

    /** Enables or disables the local video. */
    fun setVideoEnabled(enabled: Boolean) {
        // Only records the flag and applies it to the connection; listeners hear of it through
        // ParticipantListenerImpl.onVideoChanged.
        scope.launch { setVideoEnabledImpl(enabled) }
    }

    /** Mutes or unmutes the local microphone and updates the local participant state. */
    fun mute(mute: Boolean) {
        // Returns early when the value already holds. Listeners are told through
        // ParticipantListenerImpl.onAudioChanged, not here.
        if (mute == _localParticipant.muted) return
        scope.launch {
            _localParticipant = _localParticipant.copy(muted = mute)
            callConnectionClient?.enableAudio(!mute)
        }
    }

    /** Puts the local participant on/off hold and notifies listeners and the remote peer. */
    fun hold(hold: Boolean) {
        // Records hold, tells listeners and the connection client, then sends the hold signal or
        // queues it until a session exists.
        if (hold == _localParticipant.onHold) return
        scope.launch {
            _localParticipant = _localParticipant.copy(onHold = hold)
            notifyCallEventChange { it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Hold(hold)) }
            callConnectionClient?.hold(hold)
            sendHoldSignal(hold)
        }
    }

    /** Sends a ringing signal and moves an idle local participant to ringing once it is sent. */
    fun sendRinging() {
        // The signal is sent only if SendSignalValidator allows it, on the queue named by the call
        // id. On success, and only while the local participant is still Idle, it moves to Ringing
        // and listeners are notified.
        scope.launch {
            val signalRinging = CallConnectionClient.makeSignal(this@Call) { setEvent(SignalEvent.RINGING) }
            if (SendSignalValidator.canSendSignal(signalRinging, this@Call)) {
                transport.sendSignal(signalRinging, id) { result ->
                    if (scope.isActive) {
                        if (result.isSuccess) {
                            if (localParticipant.state == ParticipantState.Idle)
                                _localParticipant = _localParticipant.withUpdatedState(ParticipantState.Ringing)
                        }
                    }
                }
            }
        }
    }

    /** Invites another participant into the call. */
    fun invite(participantId: String) {
        scope.launch { inviteParticipantImpl(participantId) }
    }

    /** Attempts to switch the call to SFU. */
    fun switchToSfu(callBack: (Result<Boolean>) -> Unit = {}) {
        scope.launch { switchToSfuImpl(callBack) }
    }

    /**
     * Filtering compares ids only and collapses duplicates. For example, ids [a, b, b] with a
     * already present leave [b]. If nothing remains, no request is made.
     */
    fun addParticipants(ids: List<String>) {
        scope.launch {
            // Only ids that are not already participants of the call are added
            val filteredIds = synchronized(participants) {
                ids.toSet().minus(participants.map { it.id }.toSet()).toList()
            }
            if (filteredIds.isEmpty()) return@launch
            addParticipantsImpl(filteredIds)
        }
    }

    /**
     * Each call replaces the manager. The started and stopped callbacks come back through the
     * listener built in initScreenShareMediaManager.
     */
    fun startScreenShare(
        mediaProjectionResultIntent: Intent,
        resolution: Size = Size(SCREEN_CAPTURE_WIDTH, SCREEN_CAPTURE_HEIGHT),
        fps: Int = SCREEN_CAPTURE_FPS
    ) {
        screenShareMediaManager = initScreenShareMediaManager()
        screenShareMediaManager?.startScreenShare(mediaProjectionResultIntent, resolution, fps)
    }

    /**
     * Does nothing if screen sharing was never started.
     */
    fun stopScreenShare() {
        screenShareMediaManager?.stopScreenShare()
    }

    /**
     * Fails with an exception when there is no connection client, for example after the call has
     * ended.
     */
    fun getParticipantStats(
        participant: Participant,
        callBack: (result: Result<RTCStatsReport>) -> Unit
    ) {
        scope.launch {
            val result = callConnectionClient?.getParticipantStats(participant.id, participant.clientId)
                ?: Result.failure(Exception("Failed to get participant stats"))
            callBack(result)
        }
    }

    /**
     * Each report is matched to a participant by identity, including the local one. Reports for
     * unknown identities are dropped, and with no client the callback gets an empty list.
     */
    fun getStats(callBack: (List<ParticipantStatsReport>) -> Unit) {
        scope.launch {
            val result = callConnectionClient?.getStats()?.mapNotNull { report ->
                val (participantId, clientId) = report.first
                findParticipant(participantId, clientId)?.let { participant ->
                    return@mapNotNull ParticipantStatsReport(participant, report.second)
                }
                null
            } ?: listOf()
            callBack(result)
        }
    }

    /**
     * Returns the currently active speakers.
     */
    fun getActiveSpeakers(): List<ActiveSpeakerInfo> = activeSpeakerManager.activeSpeakers.value

    /** Audio level of [participant], or null. */
    fun getAudioLevel(participant: Participant): Double? = activeSpeakerManager.getAudioLevel(participant)

    /** Whether [participant] is currently detected as speaking. */
    fun isSpeaking(participant: Participant): Boolean = activeSpeakerManager.isSpeaking(participant)

    /** Whether [participant] is the current dominant speaker. */
    fun isDominantSpeaker(participant: Participant): Boolean = activeSpeakerManager.isDominantSpeaker(participant)

    override fun toString(): String {
        return super.toString() + "(id='$id', state=$_state, sessionId=$_sessionId, createdBy=$_createdBy, metadata=$_metadata, mediaFlow=$_mediaFlow)"
    }

    /**
     * These helpers call a listener directly, without the main-thread posting that
     * notifyCallEventChange performs.
     */
    private fun CallState.notifyCallStateChanged(it: CallEventsListenerImpl) = it.onCallStateChanged(this@Call, this)

    private fun Participant.updateParticipantVideo(isEnabled: Boolean) =
        copy(videoEnabled = isEnabled)

    private fun Participant.notifyParticipantVideo(isEnabled: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.Video(isEnabled, null)
    )

    private fun Participant.updateParticipantScreenShare(isEnabled: Boolean) =
        copy(screenSharing = isEnabled)

    private fun Participant.notifyParticipantScreenShare(isEnabled: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.ScreenShare(isEnabled)
    )

    private fun Participant.updateParticipantMute(mute: Boolean) =
        copy(muted = mute)

    private fun Participant.notifyParticipantMute(mute: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.Mute(mute)
    )

    private fun Participant.updateParticipantHold(hold: Boolean) =
        copy(onHold = hold)

    private fun Participant.notifyParticipantHold(hold: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.Hold(hold)
    )

    private fun Participant.notifyParticipantStateChanged(reason: String, listener: CallEventsListenerImpl) {
        listener.onParticipantStateChanged(this@Call, this, state, reason)
    }

    private fun Participant.notifyNewParticipantAdded(listener: CallEventsListenerImpl) {
        listener.onParticipantsAdded(this@Call, listOf(this))
    }

    private fun notifyCallMediaFlowChanged(listener: CallEventsListenerImpl) {
        listener.onCallMediaFlowChanged(this)
    }

    private fun List<Participant>.notifyInvitedParticipants(listener: CallEventsListenerImpl) {
        listener.onParticipantsAdded(this@Call, this)
    }

    /**
     * Predicates that recognize queued events of one kind, in the same shape as the
     * removeOldPredicate lambdas above.
     */
    private fun PendingCallEvent.isSwitchMediaFlowEvent() =
        this is PendingCallEvent.SwitchMediaFlow

    private fun PendingCallEvent.isAddParticipantEvent(ids: List<String>) =
        this is PendingCallEvent.AddParticipant && this.ids == ids

    private fun PendingCallEvent.isInviteEventFor(id: String) =
        this is PendingCallEvent.Invite && this.id == id

    private fun PendingCallEvent.isScreenShareEvent() =
        this is PendingCallEvent.ScreenShare

    private fun PendingCallEvent.isVideoEvent() =
        this is PendingCallEvent.Video

    private fun PendingCallEvent.isMuteEvent() =
        this is PendingCallEvent.Mute

    private fun PendingCallEvent.isHoldEvent() =
        this is PendingCallEvent.Hold

    /**
     * Requires a non-null event; a null argument throws at the !! before the predicate runs.
     */
    private fun ((PendingCallEvent) -> (Boolean)).matchesCompareEvent(event: PendingCallEvent?) =
        this.invoke(event!!)

    /**
     * Maps connection callbacks to participant connection states with notifications. Callbacks for
     * identities not in the remote list change nothing.
     */
    inner class CallEventListenerImpl : CallEventListener {
        override fun onParticipantDisconnected(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Disconnected)
        }

        override fun onParticipantReconnecting(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Reconnecting)
        }

        override fun onParticipantConnected(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Connected)
        }

        override fun onParticipantConnecting(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Connecting)
        }
    }

    /**
     * Local audio and video changes first post a listener event built from the local participant
     * at delivery time, then launch the matching closure on the call scope. Remote track callbacks
     * resolve the participant by exact identity and silently ignore unknown ones.
     */
    inner class ParticipantListenerImpl : ParticipantListener {
        override fun onAudioChanged(isEnabled: Boolean) {
            notifyCallEventChange {
                it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Mute(!isEnabled))
            }
            scope.launch(block = CallParticipantListenerImplOnAudioChangedClosure(this@Call, isEnabled))
        }

        override fun onVideoChanged(isEnabled: Boolean, videoTrack: SCTVideoTrack) {
            notifyCallEventChange {
                it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Video(isEnabled, videoTrack))
            }
            scope.launch(block = CallParticipantListenerImplOnVideoChangedClosure(this@Call, isEnabled))
        }

        /**
         * The WebRTC track is wrapped before it is stored on the participant; listeners receive
         * the raw track.
         */
        override fun onRemoteVideoTrackAdded(id: String, clientId: String, videoTrack: VideoTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val sctVideoTrack = SCTVideoTrack(videoTrack)
            participant.addVideoTrack(sctVideoTrack)

            notifyCallEventChange {
                it.onRemoteVideoTrackAdded(this@Call, participant, videoTrack)
            }
        }

        /**
         * Listeners are told only when the participant actually held the track.
         */
        override fun onRemoteVideoTrackRemoved(id: String, clientId: String, videoTrack: VideoTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val wasRemoved = participant.removeVideoTrack(videoTrack)
            if (wasRemoved) {
                notifyCallEventChange {
                    it.onRemoteVideoTrackRemoved(this@Call, participant, videoTrack)
                }
            }
        }

        /**
         * Adding the audio track also registers the participant with speaker detection, so its
         * levels are tracked from then on.
         */
        override fun onRemoteAudioTrackAdded(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val sctAudioTrack = SCTAudioTrack(audioTrack)
            participant.addAudioTrack(sctAudioTrack)
            activeSpeakerManager.addParticipant(participant)

            notifyCallEventChange {
                it.onRemoteAudioTrackAdded(this@Call, participant, audioTrack)
            }
        }

        /**
         * Removing the audio track also takes the participant out of speaker detection, but only
         * when the track was actually present.
         */
        override fun onRemoteAudioTrackRemoved(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val wasRemoved = participant.removeAudioTrack(audioTrack)
            if (wasRemoved) {
                activeSpeakerManager.removeParticipant(participant)
                notifyCallEventChange {
                    it.onRemoteAudioTrackRemoved(this@Call, participant, audioTrack)
                }
            }
        }

        /**
         * Drops the participant's tracks and speaker tracking without notifying listeners; the
         * list entry and its states are kept.
         */
        override fun onPeerConnectionClosed(id: String, clientId: String) {
            val participant = findParticipant(id, clientId) ?: return

            // Clear all tracks
            participant.clearTracks()

            // Stop active speaker detection
            activeSpeakerManager.removeParticipant(participant)
        }
    }
}
