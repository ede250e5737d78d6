/*
 * Keeps one process-wide set of ongoing calls and feeds it from local joins, transport signals,
 * push notifications and server syncs. A single instance comes from the companion's initialize,
 * and its init block starts the connection-state and call-set observers. Calls enter the set
 * through join, INVITE signals or INVITE pushes. They leave when a join fails, a CLOSE signal
 * arrives, or a sync or push validation closes them. Every set change is forwarded to all
 * registered ClientListeners, and each time the connection reaches Connected a GET_CALL signal
 * reconciles the set with the server.
 */
package com.valriria

import android.app.Application
import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.valriria.call.data.ConnectionStateData
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.managers.ConnectionEventManager
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.call.providers.PeerConnectionFactoryProvider
import com.valriria.extensions.createCall
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.getCurrentUserIdentity
import com.valriria.extensions.getCurrentUserIdentityOrThrow
import com.valriria.extensions.getSignalFromPushData
import com.valriria.extensions.toIdentity
import com.valriria.extensions.toLogString
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.transport.Transport
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.ConnectionState
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The constructor is private, so instances only come from the companion's initialize.
 */
class CallClient private constructor(
    internal val application: Application,
    internal val chatClient: ChatClient,
) {
    /**
     * All observers, signal callbacks and listener notifications launch in this scope.
     */
    internal val scope by lazy {
        CoroutineScope(CoroutineContextProvider.IO)
    }
    /**
     * Registering again under an existing key replaces the earlier listener.
     */
    private val clientListenersMap by lazy { ConcurrentHashMap<String, ClientListener>() }
    /**
     * Holds immutable sets that are replaced on each update. Adding goes through Set.plus, which
     * uses Call equality, while removal matches by id.
     */
    private val ongoingCallsFlow = MutableStateFlow(emptySet<Call>())
    /**
     * Returns a snapshot list, so later set changes do not alter a list a caller already holds.
     */
    val ongoingCalls: List<Call> get() = ongoingCallsFlow.value.toList()

    /**
     * Declared before the init block, so the transport already exists when the observers start and
     * syncCalls can send through it.
     */
    internal val transport = Transport(this, getTransportListener())

    init {
        // Runs before the observers start.
        PeerConnectionFactoryProvider.initialize(application)
        observeConnectionState()
        observeOngoingCalls()
    }

    private fun observeConnectionState() {
        fun doOnStateChange(data: ConnectionStateData) {
            if (data.state == ConnectionState.Connected)
                // Every transition to Connected triggers a full sync, including each reconnect.
                syncCalls()
        }

        ConnectionEventManager.onChangedConnectStatusFlow
                .onSubscription {
                    // Replays the current state on subscription, so a client created while already
                    // connected syncs at once instead of waiting for the next change.
                    doOnStateChange(ConnectionStateData(ConnectionEventManager.connectionState, null))
                }
                .onEach { stateData ->
                    doOnStateChange(stateData)
                }.launchIn(scope)
    }

    private fun observeOngoingCalls() {
        // Being a StateFlow, this collector only sees the latest set and skips equal values.
        // Listeners are called on the scope's IO context, not on Main.
        ongoingCallsFlow.onEach { calls ->
            val callsList = calls.toList()
            clientListenersMap.values.forEach { listener ->
                listener.onOngoingCallsUpdated(callsList)
            }
        }.launchIn(scope)
    }

    /**
     * The call is added before it joins, so signals that arrive during the join find it. A success
     * result only means the call was found or created; the join outcome arrives later in the
     * callback.
     */
    fun join(joinCallOptions: JoinCallOptions)
            : Result<Call> {
        val createCallResult = findOrCreateCall(joinCallOptions)
        if (createCallResult.isFailure)
            return createCallResult
        val call = createCallResult.getOrThrow()
        addToOngoingCalls(call)
        call.join(joinCallOptions) {
            // A failed join removes the call from the set again.
            if (it.isFailure) {
                removeFromOngoingCalls(call)
            }
        }
        return Result.success(call)
    }

    fun reject(call: Call, reason: String? = null) {
        scope.launch {
            // The rejection runs asynchronously, and the closure receives the launched coroutine
            // as its scope.
            CallClientRejectClosure(call, this@CallClient, reason).invoke(this)
        }
    }

    fun leave(call: Call) {
        // The call is not removed from the set here. It only leaves through a CLOSE signal, a sync
        // or another close path in this class.
        call.leave()
    }

    fun setListener(key: String, listener: ClientListener) {
        clientListenersMap[key] = listener
    }

    private fun syncCalls() {
        val signal = Signal.Builder()
                .setEvent(SignalEvent.GET_CALL)
                .build()
        transport.sendSignal(signal, queueId = CLIENT_QUEUE_ID) { result ->
            result.fold(onSuccess = { signal ->
                val callsData = signal.calls
                val currentOngoingCalls = ongoingCallsFlow.value.toMutableSet()
                val calls = callsData.map {
                    // Known calls are updated in place and keep their object identity, so the set
                    // difference below matches them. Unknown ids become new calls.
                    findCall(it.id)?.let { call ->
                        call.updateCallOnSync(it)
                        call
                    } ?: it.createCall(chatClient.getCurrentUserIdentityOrThrow())
                }
                val closedCalls = currentOngoingCalls.minus(calls.toSet()).filter {
                    // Local calls missing from the server list are closed only if they have a
                    // session id. Example: local {A with session s1, B with a blank session} and
                    // an empty server list give closed = {A}, and B stays.
                    it.sessionId.isNotBlank()
                }
                CallLog.i(TAG, "Sync call finish: Ongoing calls size: ${callsData.size}, ids: ${callsData.map { it.id }}," +
                        " Closed calls size: ${closedCalls.size}, ids: ${closedCalls.map { it.id }} ")
                closedCalls.forEach { call ->
                    call.endCallWithReason(EndCallReason.Closed())
                }
                // Calls joined while GET_CALL was on its way stay ongoing
                ongoingCallsFlow.update { it - closedCalls.toSet() + calls }
            }, onFailure = {
                CallLog.e(TAG, "Can't sync calls: ${it.message}")
            })
        }
    }

    fun getOngoingCall(id: String): Call? {
        return findCall(id)
    }

    /**
     * Returns true for any parsable call push, but only INVITE pushes cause work.
     */
    fun handleNotification(remoteData: Map<String, String>): Boolean {
        return handleNotificationInternal(remoteData)
    }

    private fun findOrCreateCall(options: JoinCallOptions): Result<Call> {
        return runCatching {
            val call = findCall(options.callId)
            // An existing call is reused and gets fresh mutable copies of the option tracks. If
            // identity lookup throws, runCatching turns it into a failed result.
            call?.apply { setLocalParticipantTracks(options.localAudioTracks.toMutableList(), options.localVideoTracks.toMutableList()) }
                    ?: options.createCall(chatClient.getCurrentUserIdentityOrThrow())
        }
    }

    private fun findCall(callId: String): Call? {
        return ongoingCallsFlow.value.find { it.id == callId }
    }

    private fun getTransportListener() = Transport.TransportEventsListener { signal ->
        val identity = chatClient.getCurrentUserIdentityOrThrow()
        // Only INVITEs that list the current user as a participant create or surface a call. Any
        // other signal reaches only a call already in the set and is dropped otherwise.
        if (signal.event == SignalEvent.INVITE
                && signal.participants.any { it.id == identity.id }) {
            val call = findCall(signal.callId)
            // A call that is already past Idle ignores a repeated invite.
            if (call != null && call.state != CallState.Idle) {
                CallLog.i(TAG, "Received invite call but already joined to call, ${signal.callId}")
                return@TransportEventsListener
            }
            // At this point the call is either absent or still Idle, so an Idle call is reused
            // rather than duplicated.
            val mCall = findCall(signal.callId)
                    ?: signal.createCall(identity)
            mCall.onSignalReceived(signal)
            addToOngoingCalls(mCall)
            notifyListener {
                it.onInvitedToCall(signal.fromIdentity().id, mCall)
            }
        } else {
            findCall(signal.callId)?.let { call ->
                call.onSignalReceived(signal)
            }
        }
        when (signal.event) {
            // The CLOSE signal is delivered to the call first, and only then is the call removed
            // from the set.
            SignalEvent.CLOSE -> onCallClosed(signal.callId)
            else -> {}
        }
    }

    private fun removeFromOngoingCalls(call: Call) {
        ongoingCallsFlow.update { calls ->
            calls.filter { it.id != call.id }.toSet()
        }
    }

    private fun addToOngoingCalls(vararg call: Call) {
        ongoingCallsFlow.update { calls ->
            calls.plus(call)
        }
    }

    private fun closeCall(call: Call, message: String? = null) {
        // Ends the call with a Closed reason before dropping it from the set.
        call.endCallWithReason(EndCallReason.Closed(message))
        onCallClosed(call)
    }

    /**
     * Unlike the transport path, the push is not checked for participants. The call is shown at
     * once and validated afterwards.
     */
    private fun handleInviteWithChecking(signal: Signal) {
        val identity = tryToGetIdentityFromSignal(signal) ?: return
        val call = findCall(signal.callId)
                ?: signal.createCall(identity)
        if (call.state != CallState.Idle) {
            CallLog.i(TAG, "Received invite push but already joined to call, ${signal.callId}")
            return
        }
        addToOngoingCalls(call)
        notifyListener {
            it.onInvitedToCall(signal.fromIdentity().id, call)
        }
        scope.launch(Dispatchers.IO) {
            // Waits up to one minute (60000 ms) for the chat connection before validating.
            val isConnected = ConnectionEventManager.awaitToConnectSceytWithTimeout(
                timeout = 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
            )
            if (!isConnected) {
                closeCall(call, "Not connected")
                CallLog.i(TAG, "Received invite call but not connected: Signal: ${signal.toLogString()}")
                return@launch
            }

            // Asks the server for this call and session. Success syncs the call's state, and
            // failure closes it with the error message.
            val validateCallResult = getCallData(signal.callId, signal.sessionId)
            validateCallResult.fold(
                onSuccess = {
                    call.updateCallOnSync(it)
                },
                onFailure = {
                    closeCall(call, it.message)
                    CallLog.i(TAG, "Received invite call but it is not valid: " + it.message)
                }
            )
        }
    }

    private fun tryToGetIdentityFromSignal(signal: Signal): ParticipantIdentity? {
        // Without a logged-in user, this falls back to the signal's identity paired with the
        // client id. An empty id returns null, and the push is then ignored.
        return chatClient.getCurrentUserIdentity() ?: run {
            val identity = signal.toIdentity()
            if (identity.id.isNotEmpty())
                ParticipantIdentity(identity.id, ChatClient.getClientId())
            else {
                CallLog.w(TAG, "Received invite call but current user is null, signal: ${signal.toLogString()}")
                null
            }
        }
    }

    private suspend fun getCallData(callId: String, sessionId: String): Result<CallData> {
        val signal = CallConnectionClient.makeGetCallSignal(callId, sessionId)
        // Bridges the callback-based transport into a suspend call, and the closure resumes the
        // continuation.
        return suspendCancellableCoroutine { continuation ->
            transport.sendSignal(signal, queueId = CLIENT_QUEUE_ID,
                    CallClientGetCallDataClosure(continuation, sessionId, callId))
        }
    }

    private fun onCallClosed(callId: String) {
        findCall(callId)?.let { onCallClosed(it) }
    }

    private fun onCallClosed(call: Call) {
        removeFromOngoingCalls(call)
    }

    private fun handleNotificationInternal(remoteData: Map<String, String>): Boolean {
        // A payload that does not parse as a call signal returns false and is left for other
        // handlers.
        val signal = getSignalFromPushData(remoteData)
                ?: return false
        if (signal.event == SignalEvent.INVITE) {
            CallLog.d(TAG, "Received Invite push ===> ${signal.toLogString()}")
            handleInviteWithChecking(signal)
        }
        return true
    }

    private fun notifyListener(block: (ClientListener) -> Unit) {
        // Invite notifications run on the Main dispatcher for every registered listener.
        scope.launch(Dispatchers.Main) {
            clientListenersMap.values.forEach { listener ->
                block(listener)
            }
        }
    }

    companion object {
        private const val TAG = "CallClient"
        const val CLIENT_QUEUE_ID = "client_queue"

        /**
         * Volatile reads, together with the synchronized initialize, make sure only one instance
         * is ever created.
         */
        @Volatile
        @JvmStatic
        var instance: CallClient? = null

        @JvmStatic
        @Synchronized
        fun initialize(application: Application, chatClient: ChatClient): CallClient {
            // Later calls return the first instance and ignore their arguments.
            instance?.let { return it }
            CallClient(application, chatClient).also {
                instance = it
                return it
            }
        }

        @JvmStatic
        fun requireInstance(): CallClient {
            return instance ?: throw IllegalArgumentException("CallClient is not initialized")
        }

        @JvmStatic
        fun isCallPush(remoteData: Map<String, String>): Boolean {
            // Uses the same parsing as handleNotification but has no side effects.
            return getSignalFromPushData(remoteData) != null
        }
    }

    /**
     * Both methods have empty defaults, so implementers override only what they need.
     * onOngoingCallsUpdated arrives on the IO context and onInvitedToCall on Main.
     */
    interface ClientListener {
        fun onOngoingCallsUpdated(calls: List<Call>) {}
        fun onInvitedToCall(from: String, call: Call) {}
    }
}
