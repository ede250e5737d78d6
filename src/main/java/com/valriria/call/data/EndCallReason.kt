/*
 * Maps each way a call can end to the call state and local participant state that go with it.
 */
package com.valriria.call.data

import com.sceyt.chat.models.signal.ParticipantState

sealed class EndCallReason(val state: CallState, val localParticipantState: ParticipantState) {

    /**
     * The decline reason stays on this object; the resulting call state is Idle.
     */
    data class Decline(val reason: String? = null)
        : EndCallReason(CallState.Idle, ParticipantState.Declined)

    data object NoAnswer
        : EndCallReason(CallState.Idle, ParticipantState.NoAnswer)

    /**
     * Only Closed yields a Closed call state, and it passes its reason into it.
     */
    data class Closed(val reason: String? = null)
        : EndCallReason(CallState.Closed(reason), ParticipantState.Idle)

    data object Left
        : EndCallReason(CallState.Idle, ParticipantState.Left)
}
