package com.valriria.call

import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.calllisteners.CallEventsListenerImpl
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.validators.SendSignalValidator
import com.valriria.extensions.participantIdentity
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.transport.Transport
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Active handle for one call.
 */
class Call(
    val id: String,
    private var _localParticipant: Participant,
    private val scope: CoroutineScope,
    private val transport: Transport,
) {

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity {
            return _localParticipant.participantIdentity()
        }
    }

    private var callEventsListeners = ConcurrentHashMap<String, CallEventsListenerImpl>()
    internal var callConnectionClient: CallConnectionClient? = null

    /** Remote participants; guarded by synchronizing on the list itself. */
    private val participants: MutableList<Participant> = Collections.synchronizedList(mutableListOf())

    private fun tryToFindParticipant(id: String, clientId: String): Participant? {
        return synchronized(participants) {
            if (clientId.isEmpty())
                participants.firstOrNull { it.id == id }
            else participants.firstOrNull { it.id == id && it.clientId == clientId || it.id == id && it.clientId.isEmpty() }
        }
    }

    private fun notifyCallEventChange(event: (CallEventsListenerImpl) -> Unit) {
        scope.launch(Dispatchers.Main.immediate) {
            callEventsListeners.forEach {
                event(it.value)
            }
        }
    }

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
        scope.launch { setVideoEnabledImpl(enabled) }
    }

    /** Mutes or unmutes the local microphone and updates the local participant state. */
    fun mute(mute: Boolean) {
        if (mute == _localParticipant.muted) return
        scope.launch {
            _localParticipant = _localParticipant.copy(muted = mute)
            callConnectionClient?.enableAudio(!mute)
        }
    }

    /** Puts the local participant on/off hold and notifies listeners and the remote peer. */
    fun hold(hold: Boolean) {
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
        scope.launch {
            val signalRinging = CallConnectionClient.makeSignal(this@Call) { setEvent(SignalEvent.RINGING) }
            if (SendSignalValidator.canSendSignal(signalRinging, this@Call)) {
                transport.sendSignal(signalRinging, id) { result ->
                    if (isActive) {
                        if (result.isSuccess) {
                            if (localParticipant.state == ParticipantState.Idle)
                                _localParticipant = withUpdatedState(_localParticipant, ParticipantState.Ringing)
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
}
