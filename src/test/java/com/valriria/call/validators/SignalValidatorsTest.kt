/*
 * Checks which signal events the send validator allows in each call state, and which received
 * events the receive validator accepts. Every event is crossed with every call state. The send
 * rules come from a table of space-separated state names, and any event missing from the table
 * must be refused everywhere. The receive checks cover the media signals, a local participant who
 * has left, and invites naming the local user.
 */
package com.valriria.call.validators

import com.valriria.call.data.CallState
import com.valriria.call.data.Participant
import com.sceyt.chat.models.signal.Participant as SignalParticipant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import com.sceyt.chat.models.signal.SignalEvent.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalValidatorsTest {
    /**
     * name maps every Closed to "Closed", so the rule strings match it whatever its arguments.
     */
    private val states = listOf(CallState.Idle, CallState.Connecting, CallState.Connected, CallState.Closed())
    private val ongoing = "Connecting Connected"
    private fun name(state: CallState) = if (state is CallState.Closed) "Closed" else state.toString()

    @Test
    fun sendSignalValidatorAllowsEachEventOnlyInItsCallStates() {
        val rules = mapOf(JOIN to "Connecting", LEAVE to ongoing, OFFER to "Connected", ANSWER to "Connected",
                CONNECT to "Connected", KICK to "Connected", INVITE to "Connected", DECLINE to "Idle", RINGING to "Idle Connecting",
                INFO to "Connected", UPDATE to "Connected", ICE to "Idle $ongoing Closed", GET_CALL to "Idle $ongoing Closed",
                SWITCH_MEDIA_FLOW to "Connected", MEDIA_CONNECTED to "Connected", MUTE to ongoing, UNMUTE to ongoing,
                HOLD to ongoing, UNHOLD to ongoing, VIDEO_ON to ongoing, VIDEO_OFF to ongoing,
                SCREEN_SHARE_ON to "Connected", SCREEN_SHARE_OFF to "Connected")
        for (event in SignalEvent.entries) for (state in states) {
            // For example, RINGING in Connecting gives "Idle Connecting", which contains
            // "Connecting", so the expected result is true. An event absent from rules expects
            // false.
            val expected = rules[event]?.split(" ")?.contains(name(state)) ?: false
            // The local participant is Idle throughout this table.
            assertEquals("$event in $state", expected, SendSignalValidator.canSendSignal(event, state, ParticipantState.Idle))
        }
        // A JOIN goes only while the local participant has not joined yet
        assertEquals(false, SendSignalValidator.canSendSignal(JOIN, CallState.Connecting, ParticipantState.Joined))
    }

    @Test
    fun receiveSignalValidatorRefusesMediaSignalsUntilJoinedAndInvitesOnceInACall() {
        val me = Participant("alice", "alice-phone", state = ParticipantState.Joined)
        // The signal carries only the event and the invited participant ids; me is Joined by
        // default.
        fun canHandle(event: SignalEvent, state: CallState, local: Participant = me, invited: List<String> = listOf("bob")) =
                ReceiveSignalValidator.canHandleSignal(Signal.Builder().setEvent(event)
                        .setParticipants(invited.map { SignalParticipant.Builder().id(it).build() }).build(), state, local)
        val mediaEvents = listOf(OFFER, ANSWER, ICE)
        for (event in SignalEvent.entries) for (state in states)
            // OFFER, ANSWER and ICE are accepted only in Connected. Every other event is accepted
            // in every state when the invite does not name the local user.
            assertEquals("$event in $state", event !in mediaEvents || state == CallState.Connected, canHandle(event, state))
        for (event in mediaEvents)
            // Media signals are refused once the local participant has left, even in Connected.
            assertEquals(false, canHandle(event, CallState.Connected, me.copy(state = ParticipantState.Left)))
        // An INVITE naming the local user is handled only while the call is Idle
        for (state in states)
            // Once the invite also names alice, it is accepted only while the call is Idle.
            assertEquals("INVITE in $state", state == CallState.Idle, canHandle(INVITE, state, invited = listOf("bob", "alice")))
    }
}
