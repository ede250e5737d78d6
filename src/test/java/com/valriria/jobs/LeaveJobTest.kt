package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LeaveJobTest : JobTestBase() {
    @Test
    fun leaveEndsTheCallCancelsAWaitingJoinAndCloseDropsTheCall() {
        // Joined: LEAVE goes out and the others see the local participant Left
        bob
        val call = startCall(listOf("bob"))
        bob.join(call.id)
        await("bob joined") { call.getRemoteParticipants().any { it.state == ParticipantState.Joined } }
        callClient.leave(call)
        // leave updates local state at once: the participant is Left and the call is back to Idle,
        // not Closed.
        assertEquals(ParticipantState.Left, call.localParticipant.state)
        assertEquals(CallState.Idle, call.state)
        val leave = bob.awaitSignal(call.id, SignalEvent.LEAVE)
        // The LEAVE names only the local participant, in state Left.
        assertEquals(ME to ParticipantState.Left, leave.participants.single().let { it.id to it.state })

        // The JOIN still waits in the queue: it is cancelled and the call Closed
        val chat = ChatClient.getClient()
        chat.disconnect()
        try {
            // Offline, the JOIN stays in the call's signaling queue as a global blocking signal.
            val waiting = callClient.join(JoinCallOptions.Builder(newCallId()).setParticipantsIds(listOf("bob")).build()).getOrThrow()
            val queue = { callClient.transport.getSignalingQueue(waiting.id) }
            await("JOIN queued") { queue()?.globalBlockingSignals?.isNotEmpty() == true }
            // Leaving before the JOIN goes out cancels it and closes the call.
            callClient.leave(waiting)
            assertTrue(waiting.state is CallState.Closed)
            assertNull(queue()) // dropped with the call's signals
        } finally {
            // Reconnecting in finally keeps later steps online even when an assertion fails.
            chat.connect(ME)
        }

        // No one left joined: the server's CLOSE closes the call here and drops it
        val invited = invitedBy(bob)
        // bob's leave leaves no one joined, and the server then closes the call.
        bob.send(invited.id, SignalEvent.LEAVE)
        await("call closed") { invited.state is CallState.Closed && callClient.getOngoingCall(invited.id) == null }
    }
}
