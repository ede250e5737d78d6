/*
 * Rejecting an invite with a reason sends bob a DECLINE that carries the reason under the "reason"
 * metadata key and lists only the local participant as Declined. The local participant then moves
 * to Declined, and the call is left in Idle because it never connected.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.data.CallState
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class RejectJobTest : JobTestBase() {
    @Test
    fun rejectDeclinesWithTheReasonAndEndsTheCall() {
        val call = invitedBy(bob)
        callClient.reject(call, "busy")
        val decline = bob.awaitSignal(call.id, SignalEvent.DECLINE)
        assertEquals("busy", decline.metadata["reason"])
        assertEquals(ME to ParticipantState.Declined, decline.participants.single().let { it.id to it.state })
        await("call ended") { call.localParticipant.state == ParticipantState.Declined }
        assertEquals(CallState.Idle, call.state)
    }
}
