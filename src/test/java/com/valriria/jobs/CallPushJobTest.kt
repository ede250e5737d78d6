/*
 * Checks call pushes that arrive while the chat connection is down. A pushed invite must be
 * reported at once through onInvitedToCall, with only the participants the push lists. After
 * reconnect, the server must complete that call, and a call that came with no push must appear
 * through the sync. A push for a call already joined changes nothing, and one for a call the
 * server doesn't know is reported and then closed. Maps that are not call signals are refused.
 */
package com.valriria.jobs

import android.os.Looper
import com.valriria.CallClient
import com.valriria.JobTestBase
import com.valriria.call.Call
import com.valriria.call.data.CallState
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CallPushJobTest : JobTestBase() {
    /**
     * Builds a P2P INVITE push for the given call and session, listing bob at state ordinal 2 and
     * ME at 0. The session id is copied unchecked, so a made-up one can be sent.
     */
    private fun invitePush(callId: String, sessionId: String) = mapOf("signal" to JSONObject()
            .put("event", SignalEvent.INVITE.ordinal).put("mediaFlow", MediaFlow.P2P.ordinal)
            .put("callId", callId).put("sessionId", sessionId).put("from", bob.identity).put("to", ME)
            .put("metadata", JSONObject().put("createdBy", "bob").toString())
            .put("participants", """[{"id":"bob","clientId":"bob-phone","state":2},{"id":"$ME","state":0}]""")
            .toString())

    @Test
    fun invitePushReportsTheCallAndChecksItWithTheServer() {
        val invites = CopyOnWriteArrayList<Pair<String, Call>>()
        callClient.setListener("push", object : CallClient.ClientListener {
            override fun onInvitedToCall(from: String, call: Call) { invites.add(from to call) }
        })
        // Sends bob's JOIN for a fresh call naming the given people; the returned ack supplies the
        // call and session ids.
        val invite = { people: List<String> ->
            bob.send(newCallId(), SignalEvent.JOIN) { setMediaFlow(MediaFlow.P2P).setParticipants(people.map { Participant.Builder().id(it).build() }) }
        }
        // Woken by the push before the chat connection is back
        val chat = ChatClient.getClient()
        // The disconnect comes before both invites so that neither reaches the client over chat.
        // finally reconnects even if an assertion fails.
        chat.disconnect()
        val (synced, known) = try {
            val synced = invite(listOf(ME)).callId // no push: only the sync on reconnect brings it
            // carol is in the call but left out of the push, so seeing her later proves the call
            // was checked with the server.
            val ack = invite(listOf(ME, "carol"))
            val push = invitePush(ack.callId, ack.sessionId)
            assertTrue(CallClient.isCallPush(push))
            assertTrue(callClient.handleNotification(push))
            await("push call reported") { invites.any { it.second.id == ack.callId } }
            assertEquals("bob", invites.last().first)
            // Right after the push the call knows only bob, the one participant the push lists
            // besides ME.
            assertEquals(listOf("bob"), invites.last().second.getRemoteParticipants().map { it.id })
            synced to invites.last().second
        } finally {
            chat.connect(ME)
        }
        // carol can only come from the server, after the reconnect above.
        await("checked with the server") { known.getRemoteParticipants().any { it.id == "carol" } }
        assertTrue(known in callClient.ongoingCalls)
        await("sync on reconnect done") { callClient.getOngoingCall(synced) != null }

        // A push for a call already joined here changes nothing
        val joined = startCall(listOf("bob"))
        val reported = invites.size
        // Still true, since this is a call push, but the number of reported invites must not grow.
        assertTrue(callClient.handleNotification(invitePush(joined.id, "no-such-session")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(reported, invites.size)

        val unknownId = newCallId()
        // This call id was never sent to the server. The call is still reported, then must end
        // Closed and be gone from the ongoing calls.
        assertTrue(callClient.handleNotification(invitePush(unknownId, "no-such-session")))
        await("unknown call reported, then closed") {
            invites.any { it.second.id == unknownId && it.second.state is CallState.Closed } && callClient.getOngoingCall(unknownId) == null
        }
        // The push for joined with a wrong session must have left its state and membership
        // unchanged.
        assertTrue(joined.state == CallState.Connected && joined in callClient.ongoingCalls)

        // Neither a map with no signal key nor one whose signal isn't JSON counts as a call push,
        // and neither is handled.
        for (other in listOf(mapOf("title" to "hello"), mapOf("signal" to "not json")))
            assertFalse(CallClient.isCallPush(other) || callClient.handleNotification(other))
    }
}
