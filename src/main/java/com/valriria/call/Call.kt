package com.valriria.call

import com.valriria.CallClient
import com.valriria.call.calllisteners.CallEventsListenerImpl
import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.managers.ActiveSpeakerManager
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.statemachines.CallStateMachine
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.isMe
import com.valriria.extensions.participantIdentity
import com.valriria.extensions.toCallParticipant
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.RTCClient
import com.valriria.transport.Transport
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import kotlin.Result
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

class Call internal constructor(participants: List<Participant>,
                                private var _sessionId: String,
                                private var _mediaFlow: MediaFlow,
                                private var _metadata: Map<String, String>?,
                                private var _createdBy: String,
                                private var _localParticipant: Participant,
                                public val id: String,
                                public val videoCall: Boolean,
) {

    companion object {
        private const val TAG = "Call"

        internal fun Call.currentUserIdentity(): ParticipantIdentity =
                _localParticipant.participantIdentity()
    }


    private val scope by lazy { CoroutineScope(CoroutineContextProvider.getDefault()) }

    private var callEventsListeners = ConcurrentHashMap<String, CallEventsListenerImpl>()

    internal var callConnectionClient: CallConnectionClient? = null

    private var screenShareMediaManager: ScreenShareMediaManager? = null

    private val activeSpeakerManager by lazy { ActiveSpeakerManager(this) }

    private val participants =
            Collections.synchronizedList(participants.filter {
                !(it.isMe(currentUserIdentity()))
            }.toMutableList())

    private val joinCallMutex by lazy { Mutex() }

    // Only transitions accepted by the state machine are applied and reported
    private var _state: CallState = CallState.Idle
        set(value) {
            val newState = CallStateMachine.validateTransition(field, value)
            if (field == newState) return
            field = newState
            notifyCallEventChange { onCallStateChanged(this@Call, newState) }
        }

    private val transport: Transport get() = CallClient.requireInstance().transport


    private val screenShareMutex by lazy { Mutex() }

    private val pendingEvents by lazy { PriorityBlockingQueue<PendingCallEvent>() }

    private val oldVideoTracks = mutableListOf<SCTVideoTrack>()

    val createdBy: String get() = _createdBy

    val state: CallState get() = _state

    val mediaFlow: MediaFlow get() = _mediaFlow

    val metadata: Map<String, String>? get() = _metadata

    val sessionId: String get() = _sessionId

    val localParticipant: Participant get() = _localParticipant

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

            _state = CallState.Connecting

            _localParticipant = _localParticipant.withUpdatedStates(
                    participantState = ParticipantState.Idle,
                    connectionState = ParticipantConnectionState.Connecting,
                    notify = true
            )

            val connectionClient = callConnectionClient ?: initCallConnectionClient(options.useMediaProxy).also {
                callConnectionClient = it
            }

            try {
                withTimeout(1.minutes.inWholeMilliseconds,
                        CallJoinClosure1x1(connectionClient, options, this@Call, callback))
            } catch (e: TimeoutCancellationException) {
                endCallWithReason(EndCallReason.Closed("Not connected."))
                callback(Result.failure(Throwable("Not connected")))
            }
        }
    }

    private fun initCallConnectionClient(useMediaProxy: Boolean): CallConnectionClient {
        return CallConnectionClient(call = this,
                transport = transport,
                rtcClient = RTCClient(this, useMediaProxy)
        ).also {
            it.setCallEventListener(CallEventListenerImpl())
            it.setParticipantListener(ParticipantListenerImpl())
        }
    }


    private fun startActiveSpeakerDetection() {
        activeSpeakerManager.start()
        collectActiveSpeakerChanges()
    }

    private fun collectActiveSpeakerChanges() {
        activeSpeakerManager.activeSpeakers.onEach { speakingStates ->
            notifyCallEventChange { onActiveSpeakersChanged(this@Call, speakingStates) }
        }.launchIn(scope)

        activeSpeakerManager.dominantSpeaker.onEach { speakerInfo ->
            notifyCallEventChange { onDominantSpeakerChanged(this@Call, speakerInfo) }
        }.launchIn(scope)
    }

    private fun handleJoinAck(signal: Signal): Result<Call> {
        _state = CallState.Connected

        val sessionId = signal.sessionId
        val metadata = signal.metadata
        this._sessionId = sessionId
        this._metadata = metadata
        val createdBy = metadata["createdBy"] ?: run {
            val error = Exception("No createdBy in metadata")
            leave()
            endCallWithReason(EndCallReason.Closed(error.message))
            return Result.failure(error)
        }

        this._createdBy = createdBy

        _localParticipant = _localParticipant.withUpdatedStates(
                participantState = ParticipantState.Joined,
                connectionState = ParticipantConnectionState.Connected,
                notify = true
        )



        // Add other participants
        signal.participants
                ?.map {
                    it.toCallParticipant()
                }
                ?.filter { !it.isMe(currentUserIdentity()) }

                ?.forEach {
                    upsertParticipant(it)
                }


        startActiveSpeakerDetection()


        sendPendingEvents()

        return Result.success(this)
    }
}
