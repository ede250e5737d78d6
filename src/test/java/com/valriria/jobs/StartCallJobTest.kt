/*
 * Joining with a new call id and participant ids starts a call: it invites bob and carol with the
 * call's session id, reports Connecting then Connected, and sets the local participant to Joined.
 * The second half disconnects the chat client so the JOIN stays queued, then leaves the pending
 * call. Joining again with that id must return the same closed Call, which is then dropped from
 * ongoing calls and never reached the server.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.tracks.SCTAudioTrack
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import com.sceyt.chat.server.CallServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class StartCallJobTest : JobTestBase() {
    @Test
    fun joinStartsTheCallAndInvitesTheOthers() {
        bob; carol
        val options = JoinCallOptions.Builder(newCallId()).setParticipantsIds(listOf("bob", "carol"))
                .setMediaFlow(MediaFlow.P2P).setLocalAudioTracks(listOf(SCTAudioTrack("audio-start"))).build()
        val call = callClient.join(options).getOrThrow()
        val states = CopyOnWriteArrayList<CallState>()
        call.setListener("states", CallEventsListener.CallStateChangeListener { _, state -> states.add(state) })
        await("call joined") { states.contains(CallState.Connected) && call.localParticipant.state == ParticipantState.Joined }
        assertEquals(listOf(CallState.Connecting, CallState.Connected), states)
        for (far in listOf(bob, carol))
            assertEquals(call.sessionId, far.awaitSignal(call.id, SignalEvent.INVITE).sessionId)
        assertEquals(ME, call.createdBy)
        // Remote participants keep the order given to setParticipantsIds.
        assertEquals(listOf("bob", "carol"), call.getRemoteParticipants().map { it.id })

        // A call closed before its JOIN went out can't be joined again
        val chat = ChatClient.getClient()
        chat.disconnect()
        // The finally block reconnects ME even if a wait fails, so later steps and tests have a
        // connected client.
        val closed = try {
            val pending = callClient.join(options.copy(callId = newCallId())).getOrThrow()
            // While disconnected the JOIN waits as a global blocking signal. Waiting for it makes
            // the leave happen while the JOIN is still unsent.
            await("JOIN queued") { callClient.transport.getSignalingQueue(pending.id)?.globalBlockingSignals?.isNotEmpty() == true }
            callClient.leave(pending)
            await("join cancelled") { pending.state is CallState.Closed }
            pending
        } finally {
            chat.connect(ME)
        }
        // A join with a closed call's id returns the existing object rather than building a new
        // call.
        assertSame(closed, callClient.join(options.copy(callId = closed.id)).getOrThrow())
        await("closed call dropped") { callClient.getOngoingCall(closed.id) == null }
        // The cancelled JOIN never went out, so the server has no such call.
        assertFalse(closed.id in CallServer.getCallIds())
        assertEquals(CallState.Closed(), closed.state)
    }
}
