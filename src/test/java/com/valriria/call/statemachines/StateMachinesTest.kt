/*
 * Checks the call and participant state machines against tables of allowed and refused
 * transitions. Each allowed pair must return the target state, and each refused pair must return
 * the source state unchanged, with no exception. For participant states, the test also checks that
 * the change callback runs exactly once with the new state, and only when the state actually
 * changes. Connection-state transitions are checked the same way, without a callback.
 */
package com.valriria.call.statemachines

import com.valriria.call.data.CallState.Closed
import com.valriria.call.data.CallState.Connected
import com.valriria.call.data.CallState.Connecting
import com.valriria.call.data.CallState.Idle
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.statemachines.CallStateMachine.validateTransition
import com.valriria.call.statemachines.ParticipantStateMachine.validateConnectionStateTransition
import com.valriria.call.statemachines.ParticipantStateMachine.validateStateTransition
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.ParticipantState.Declined
import com.sceyt.chat.models.signal.ParticipantState.Joined
import com.sceyt.chat.models.signal.ParticipantState.Kicked
import com.sceyt.chat.models.signal.ParticipantState.Left
import com.sceyt.chat.models.signal.ParticipantState.NoAnswer
import com.sceyt.chat.models.signal.ParticipantState.Ringing
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateMachinesTest {
    @Test
    fun callStateMachineAppliesOnlyAllowedTransitions() {
        // Closed with different arguments counts as the same kind: Closed to Closed is allowed,
        // and so is Connected to Connected.
        val allowed = listOf(Idle to Connecting, Idle to Closed(), Connecting to Connected, Connecting to Idle,
                Connecting to Closed("x"), Connected to Idle, Connected to Closed(), Connected to Connected, Closed("a") to Closed("b"))
        val refused = listOf(Idle to Connected, Connected to Connecting, Closed() to Idle, Closed() to Connecting)
        allowed.forEach { (from, to) -> assertEquals("$from -> $to", to, from.validateTransition(to)) }
        // A refused transition returns the original state rather than failing.
        refused.forEach { (from, to) -> assertEquals("$from -> $to", from, from.validateTransition(to)) }
    }

    @Test
    fun participantStateMachineAppliesOnlyAllowedTransitionsAndReportsChanges() {
        val s = ParticipantState.Idle
        val allowed = listOf(s to Ringing, s to NoAnswer, Ringing to Joined, Ringing to Declined, Joined to Left, Joined to Kicked,
                Left to Joined, Declined to Joined, NoAnswer to Joined, Kicked to s)
        val refused = listOf(Joined to Ringing, Joined to Declined, Left to Ringing, Declined to NoAnswer, Kicked to Joined, NoAnswer to Ringing)
        // Joined to Joined is in neither table, so it is expected to keep Joined and fire no
        // callback.
        for ((from, to) in allowed + refused + (Joined to Joined)) {
            val updated = mutableListOf<ParticipantState>()
            val result = Participant("bob", "phone", state = from).validateStateTransition(to) { updated.add(it.state) }
            // For example, Joined to Ringing is not in allowed, so the expected state stays
            // Joined.
            val expected = if ((from to to) in allowed) to else from
            assertEquals("$from -> $to", expected, result.state)
            // The callback list holds exactly [to] when the state changed, and is empty otherwise.
            assertEquals("$from -> $to", if (expected != from) listOf(to) else emptyList(), updated)
        }

        val c = ParticipantConnectionState.Idle
        val connecting = ParticipantConnectionState.Connecting
        val connected = ParticipantConnectionState.Connected
        val reconnecting = ParticipantConnectionState.Reconnecting
        val disconnected = ParticipantConnectionState.Disconnected
        val allowedC = listOf(c to connecting, connecting to connected, connected to reconnecting, reconnecting to connected,
                connected to disconnected, disconnected to c)
        val refusedC = listOf(c to connected, disconnected to connecting, connected to connecting)
        // Connection-state transitions are judged the same way: any pair outside allowedC keeps
        // the source state.
        for ((from, to) in allowedC + refusedC) {
            val result = Participant("bob", "phone", connectionState = from).validateConnectionStateTransition(to)
            assertEquals("$from -> $to", if ((from to to) in allowedC) to else from, result.connectionState)
        }
    }
}
