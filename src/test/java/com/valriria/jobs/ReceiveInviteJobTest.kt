/*
 * An incoming JOIN from another user that lists ME becomes an invitation. The client listener gets
 * onInvitedToCall with the sender's id and a Call that is already in ongoingCalls and carries the
 * sender's session. After this client joins, the server kicks and re-invites it. That must not
 * raise a second invitation or move the call out of Connected. A MUTE sent last serves as a marker
 * that the two earlier signals were handled.
 */
package com.valriria.jobs

import com.valriria.CallClient
import com.valriria.JobTestBase
import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiveInviteJobTest : JobTestBase() {
    @Test
    fun inviteIsReportedOnceAndIgnoredWhenJoined() {
        val invites = CopyOnWriteArrayList<Pair<String, Call>>()
        callClient.setListener("receive-invite", object : CallClient.ClientListener {
            override fun onInvitedToCall(from: String, call: Call) { invites.add(from to call) }
        })
        val callId = newCallId()
        val people = listOf(ME, "carol").map { Participant.Builder().id(it).build() }
        // `started` is the signal bob sent. Its sessionId is reused below so the later signals
        // address the same session.
        val started = bob.send(callId, SignalEvent.JOIN) { setMediaFlow(MediaFlow.P2P).setParticipants(people) }
        await("invited") { invites.any { it.second.id == callId } }
        val (from, call) = invites.single { it.second.id == callId }
        assertEquals("bob", from)
        assertTrue(call in callClient.ongoingCalls)
        assertEquals(started.sessionId, call.sessionId)
        // The sent list held ME and carol. The remote list holds the sender bob in place of ME,
        // and sorting ignores order.
        assertEquals(listOf("bob", "carol"), call.getRemoteParticipants().map { it.id }.sorted())

        callClient.join(JoinCallOptions.Builder(callId).setSessionId(call.sessionId).setMediaFlow(MediaFlow.P2P).build())
        await("joined") { call.state == CallState.Connected }
        // Kicked and invited again on the server, while the call here is still joined
        val me = listOf(Participant.Builder().id(ME).build())
        bob.send(callId, SignalEvent.KICK) { setSessionId(started.sessionId).setParticipants(me) }
        bob.send(callId, SignalEvent.INVITE) { setSessionId(started.sessionId).setParticipants(me) }
        bob.send(callId, SignalEvent.MUTE) { setSessionId(started.sessionId) }
        // The wait on bob's muted flag acts as a barrier: once the MUTE sent last is applied, the
        // KICK and INVITE sent before it are taken as handled.
        await("later signal handled") { call.getRemoteParticipants().any { it.id == "bob" && it.muted } }
        // Still one invitation for this call id, so the INVITE while joined was ignored.
        assertEquals(1, invites.count { it.second.id == callId })
        assertEquals(CallState.Connected, call.state)
    }
}
