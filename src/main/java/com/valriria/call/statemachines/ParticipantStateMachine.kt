/*
 * Holds allowed-transition tables for a participant's call state and connection state, plus
 * extensions that apply a change to a Participant only when the table permits it. An accepted
 * change returns the result of copy with the new value and first passes that result to onUpdated.
 * A rejected change returns the receiver as it was and logs a warning that carries the current
 * thread's stack trace. CallStateMachine uses the same logging routine.
 */
package com.valriria.call.statemachines

import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.logger.CallLog
import com.sceyt.chat.models.signal.ParticipantState

object ParticipantStateMachine {

    private const val TAG = "ParticipantStateMachine"

    /**
     * Keys are the current state and values are the states it may move to. For example, Joined
     * cannot go back to Ringing or Declined, and Kicked can leave only to Idle.
     */
    val validStateTransitions: Map<ParticipantState, List<ParticipantState>> = mapOf(
        ParticipantState.Idle to listOf(
            ParticipantState.Ringing,
            ParticipantState.Joined,
            ParticipantState.Declined,
            ParticipantState.Left,
            ParticipantState.Kicked,
            ParticipantState.NoAnswer,
            ParticipantState.Idle
        ),
        ParticipantState.Ringing to listOf(
            ParticipantState.Joined,
            ParticipantState.Declined,
            ParticipantState.Left,
            ParticipantState.Kicked,
            ParticipantState.NoAnswer,
            ParticipantState.Idle
        ),
        ParticipantState.Joined to listOf(
            ParticipantState.Left,
            ParticipantState.Kicked,
            ParticipantState.Idle
        ),
        ParticipantState.Left to listOf(
            ParticipantState.Joined,
            ParticipantState.Idle
        ),
        ParticipantState.Declined to listOf(
            ParticipantState.Joined,
            ParticipantState.Idle
        ),
        ParticipantState.Kicked to listOf(
            ParticipantState.Idle
        ),
        ParticipantState.NoAnswer to listOf(
            ParticipantState.Joined,
            ParticipantState.Idle
        )
    )

    /**
     * Idle may go only to Connecting, so a participant must pass through Connecting before it
     * reaches Connected. Disconnected must reset to Idle before it can connect again.
     */
    val validConnectionTransitions: Map<ParticipantConnectionState, List<ParticipantConnectionState>> =
        mapOf(
            ParticipantConnectionState.Idle to listOf(
                ParticipantConnectionState.Connecting
            ),
            ParticipantConnectionState.Connecting to listOf(
                ParticipantConnectionState.Connected,
                ParticipantConnectionState.Reconnecting,
                ParticipantConnectionState.Disconnected,
                ParticipantConnectionState.Idle
            ),
            ParticipantConnectionState.Connected to listOf(
                ParticipantConnectionState.Reconnecting,
                ParticipantConnectionState.Disconnected,
                ParticipantConnectionState.Idle,
            ),
            ParticipantConnectionState.Reconnecting to listOf(
                ParticipantConnectionState.Connected,
                ParticipantConnectionState.Disconnected,
                ParticipantConnectionState.Idle
            ),
            ParticipantConnectionState.Disconnected to listOf(
                ParticipantConnectionState.Idle
            )
        )

    fun isValidStateTransition(from: ParticipantState, to: ParticipantState): Boolean {
        // A from state that is not a key gives null, which becomes false, so a state missing from
        // the table rejects every move.
        return validStateTransitions[from]?.contains(to) ?: false
    }

    fun isValidConnectionStateTransition(
        from: ParticipantConnectionState,
        to: ParticipantConnectionState
    ): Boolean {
        return validConnectionTransitions[from]?.contains(to) ?: false
    }

    /**
     * Validate and apply a state transition
     */
    fun Participant.validateStateTransition(
        newState: ParticipantState,
        onUpdated: (Participant) -> Unit = {}
    ): Participant {
        // When the new state equals the current one, the same instance is returned without calling
        // onUpdated, so listeners fire only on real changes.
        return if (newState == state)
            this
        else if (isValidStateTransition(from = state, to = newState)) {
            // For example, Ringing to Joined is listed, so the updated participant is returned and
            // handed to onUpdated. Kicked to Joined is not listed, so it goes to the warning
            // branch.
            copy(state = newState).also(onUpdated)
        } else {
            printStackTrace(
                "Invalid ParticipantState transition from $state to $newState, participantId: $id"
            )
            this
        }
    }

    fun Participant.validateConnectionStateTransition(
        newState: ParticipantConnectionState,
        onUpdated: (Participant) -> Unit = {}
    ): Participant {
        // Equal connection states short-circuit here. That is why a move such as Connected to
        // Connected, which is absent from the table, is never reported.
        return if (newState == connectionState)
            this
        else if (isValidConnectionStateTransition(from = connectionState, to = newState)) {
            copy(connectionState = newState).also(onUpdated)
        } else {
            printStackTrace(
                "Invalid ParticipantConnectionState transition from $connectionState to $newState, participantId: $id"
            )
            this
        }
    }

    /**
     * The first frames in the trace belong to this logging path itself, and the frame of the code
     * that asked for the invalid move follows them.
     */
    fun printStackTrace(begin: String) {
        val stacktraceInfo = buildString {
            appendLine(begin)
            appendLine("--------- Stack trace ---------")
            Thread.currentThread().stackTrace.forEach {
                appendLine(it.toString())
            }
            appendLine("-------------------------------")
        }
        // The problem is only logged as a warning and nothing is thrown, so an invalid transition
        // never interrupts the caller.
        CallLog.w(TAG, stacktraceInfo)
    }
}
