/*
 * sendRinging tells the caller bob with a RINGING signal that lists only the local participant, in
 * state Ringing. It also moves the local participant to Ringing, which a state listener filtered
 * to ME records.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class RingJobTest : JobTestBase() {
    @Test
    fun sendRingingRingsHereAndTellsTheCaller() {
        val call = invitedBy(bob)
        // Written by the listener and read only after the await on the local state.
        var heard: ParticipantState? = null
        call.setListener("ring", CallEventsListener.ParticipantStateChangeListener { _, p, state, _ ->
            if (p.id == ME) heard = state
        })
        call.sendRinging()
        val ringing = bob.awaitSignal(call.id, SignalEvent.RINGING)
        assertEquals(ME to ParticipantState.Ringing, ringing.participants.single().let { it.id to it.state })
        await("local participant ringing") { call.localParticipant.state == ParticipantState.Ringing }
        assertEquals(ParticipantState.Ringing, heard)
    }
}
