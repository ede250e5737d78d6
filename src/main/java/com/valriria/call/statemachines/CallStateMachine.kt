/*
 * Checks call state changes against a fixed set of allowed moves. The validateTransition extension
 * keeps the old state when a move is rejected and logs it with a stack trace through
 * ParticipantStateMachine.
 */
package com.valriria.call.statemachines

import com.valriria.call.data.CallState

object CallStateMachine {

    fun isValidTransition(from: CallState, to: CallState): Boolean {
        // These cases pass before the table is consulted: Connected to Connected is accepted, and
        // so is a move from any Closed value to any other Closed value.
        if (from is CallState.Closed && to is CallState.Closed || from == to)
            return true
        return when (from) {
            CallState.Idle -> to == CallState.Connecting || to is CallState.Closed
            CallState.Connecting -> to == CallState.Connected || to is CallState.Closed || to == CallState.Idle
            CallState.Connected -> to == CallState.Idle || to is CallState.Closed
            is CallState.Closed -> false
        }
    }

    fun CallState.validateTransition(newState: CallState): CallState {
        return if (isValidTransition(from = this, to = newState))
            newState
        else {
            ParticipantStateMachine.printStackTrace(
                ("Invalid state transition from $this to $newState")
            )
            this
        }
    }
}
