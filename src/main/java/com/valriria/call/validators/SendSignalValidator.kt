/*
 * Checks whether an outgoing call signal may be sent, given the call state and, for JOIN, the
 * local participant state. The two Call-based entry points read `call.state` and
 * `call.localParticipant.state` and pass them to the three-argument `canSendSignal`, which holds
 * the rule table. They log a warning whenever it refuses. The table itself has no side effects
 * except a warning log for events it does not list, which it refuses.
 */
package com.valriria.call.validators

import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.valriria.logger.CallLog
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent

object SendSignalValidator {

    private const val TAG = "SendSignalValidator"

    /**
     *  Determines whether the signalEvent can be sent based on the current call state and the local participant's state.
     *
     * @return `true` if the signalEvent can be sent; otherwise, `false`.
     */
    fun canSendSignalEvent(signalEvent: SignalEvent, call: Call): Boolean {
        // Named arguments pick the three-argument overload. A refusal is logged here, so callers
        // only have to check the boolean.
        val result = canSendSignal(
            signalEvent = signalEvent,
            callState = call.state,
            localParticipantState = call.localParticipant.state
        )
        if (!result) {
            CallLog.w(
                TAG,
                "Cannot send signal ${signalEvent} in call state ${call.state} " +
                        "with local participant state ${call.localParticipant.state}"
            )
        }
        return result
    }

    /**
     * Same check as `canSendSignalEvent`, but it takes a whole `Signal` and uses only its event.
     * Its participants and metadata play no part in the decision.
     */
    fun canSendSignal(signal: Signal, call: Call): Boolean {
        val result = canSendSignal(
            signalEvent = signal.event,
            callState = call.state,
            localParticipantState = call.localParticipant.state
        )
        if (!result) {
            CallLog.w(
                TAG,
                "Cannot send signal ${signal.event} in call state ${call.state} " +
                        "with local participant state ${call.localParticipant.state}"
            )
        }
        return result
    }

    /**
     *  Determines whether the signal can be sent based on the current call state and the local participant's state.
     *
     * @return `true` if the signal can be sent; otherwise, `false`.
     */
    fun canSendSignal(
        signalEvent: SignalEvent, callState: CallState, localParticipantState: ParticipantState
    ): Boolean {

        // Each branch returns the rule for one event. Most events need `CallState.Connected`, and
        // the local participant state matters only for JOIN.
        return when (signalEvent) {
            // JOIN is allowed only while the call is still connecting and the local participant
            // has not joined. For example, Connecting with Idle gives true, and Connecting with
            // Joined gives false.
            SignalEvent.JOIN ->
                callState is CallState.Connecting && localParticipantState == ParticipantState.Idle
            // LEAVE, MUTE, UNMUTE, HOLD, UNHOLD, VIDEO_ON and VIDEO_OFF all use
            // `CallState.isOngoing()` rather than requiring `Connected`.
            SignalEvent.LEAVE -> callState.isOngoing()
            SignalEvent.OFFER -> callState is CallState.Connected
            SignalEvent.ANSWER -> callState is CallState.Connected
            SignalEvent.CONNECT -> callState is CallState.Connected
            SignalEvent.KICK -> callState is CallState.Connected
            SignalEvent.INVITE -> callState is CallState.Connected
            // DECLINE is only possible from Idle, before this side has started connecting.
            SignalEvent.DECLINE -> callState is CallState.Idle
            // RINGING may go out both before and during connecting.
            SignalEvent.RINGING -> callState is CallState.Idle || callState is CallState.Connecting
            SignalEvent.INFO -> callState is CallState.Connected
            SignalEvent.UPDATE -> callState is CallState.Connected
            // ICE and GET_CALL are allowed in every state on the send side.
            // ReceiveSignalValidator, by contrast, accepts incoming ICE only when Connected and
            // Joined.
            SignalEvent.ICE -> true
            SignalEvent.GET_CALL -> true
            SignalEvent.SWITCH_MEDIA_FLOW -> callState is CallState.Connected
            SignalEvent.MEDIA_CONNECTED -> callState is CallState.Connected
            SignalEvent.MUTE -> callState.isOngoing()
            SignalEvent.UNMUTE -> callState.isOngoing()
            SignalEvent.HOLD -> callState.isOngoing()
            SignalEvent.UNHOLD -> callState.isOngoing()
            SignalEvent.VIDEO_ON -> callState.isOngoing()
            SignalEvent.VIDEO_OFF -> callState.isOngoing()
            SignalEvent.SCREEN_SHARE_ON -> callState is CallState.Connected
            SignalEvent.SCREEN_SHARE_OFF -> callState is CallState.Connected
            else -> {
                // Any event not matched above is refused and logged, rather than silently allowed.
                CallLog.w(TAG, "Unknown signal event for sending: $signalEvent")
                false
            }
        }
    }
}
