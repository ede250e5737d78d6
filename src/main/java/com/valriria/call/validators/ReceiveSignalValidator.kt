package com.valriria.call.validators

import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.valriria.call.data.Participant
import com.valriria.logger.CallLog
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent

/**
 * Checks incoming signals against the current call state and the local participant's state before
 * they are acted on.
 */
object ReceiveSignalValidator {

    private const val TAG = "ReceiveSignalValidator"

    /**
     *  Determines whether the signal can be handled based on the current call state and the local participant's state.
     *
     * @return `true` if the signal can be handled; otherwise, `false`.
     */
    fun canHandleSignal(signal: Signal, call: Call): Boolean {
        // Delegates to the state-based overload and logs a rejection with both states, so a
        // dropped signal can be traced.
        val result = canHandleSignal(
            signal = signal,
            callState = call.state,
            localParticipant = call.localParticipant
        )
        if (!result) {
            CallLog.w(
                TAG,
                "Cannot handle signal ${signal.event} in call state ${call.state} " +
                        "with local participant state ${call.localParticipant.state}"
            )
        }
        return result
    }

    /**
     *  Determines whether the signal can be handled based on the current call state and the local participant's state.
     *
     * @return `true` if the signal can be handled; otherwise, `false`.
     */
    fun canHandleSignal(signal: Signal, callState: CallState, localParticipant: Participant): Boolean {
        val localParticipantState = localParticipant.state

        // Most events are accepted in any state. Only OFFER, ANSWER and ICE require a Connected
        // call with the local participant Joined.
        return when (signal.event) {
            SignalEvent.JOIN -> true
            SignalEvent.LEAVE -> true
            SignalEvent.OFFER -> callState is CallState.Connected && localParticipantState == ParticipantState.Joined
            SignalEvent.ANSWER -> callState is CallState.Connected && localParticipantState == ParticipantState.Joined
            SignalEvent.KICK -> true
            SignalEvent.INVITE -> {
                if (signal.event == SignalEvent.INVITE) {
                    // Matching is by participant id only, so the client id is not compared and any
                    // client of the invited user counts as invited.
                    val isLocalParticipantInvited = signal.participants.any { it.id == localParticipant.id }
                    if (isLocalParticipantInvited) {
                        // If the local participant is invited, they can only handle the signal if they are in the Idle state.
                        // Theoretically, any participant in other states may receive an INVITE signal.
                        callState is CallState.Idle
                    } else {
                        // If the local participant is not involved, allow handling.
                        true
                    }
                } else {
                    true
                }
            }
            SignalEvent.DECLINE -> true
            SignalEvent.RINGING -> true
            SignalEvent.INFO -> true
            SignalEvent.UPDATE -> true
            SignalEvent.CLOSE -> true
            SignalEvent.ICE -> callState is CallState.Connected && localParticipantState == ParticipantState.Joined
            SignalEvent.SWITCH_MEDIA_FLOW -> true
            SignalEvent.NO_ANSWER -> true
            SignalEvent.MUTE -> true
            SignalEvent.UNMUTE -> true
            SignalEvent.HOLD -> true
            SignalEvent.UNHOLD -> true
            SignalEvent.VIDEO_ON -> true
            SignalEvent.VIDEO_OFF -> true
            SignalEvent.SCREEN_SHARE_ON -> true
            SignalEvent.SCREEN_SHARE_OFF -> true
            SignalEvent.MEDIA_CONNECTED -> true
            SignalEvent.CONNECT -> true
            SignalEvent.GET_CALL -> true
            else -> {
                // Any event not listed above is rejected and logged rather than accepted by
                // default.
                CallLog.w(TAG, "Unknown signal event for handling: ${signal.event}")
                false
            }
        }
    }
}
