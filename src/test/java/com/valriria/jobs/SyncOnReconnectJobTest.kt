/*
 * While the chat client is disconnected, the server's state changes: carol joins the ongoing call,
 * and bob switches it to SFU. Bob also leaves one invited call for good and leaves and re-invites
 * another, which gives that call a new session. After the reconnect the client must close and drop
 * the call that is gone. It must also update the others: SFU flow, carol Joined, and the renewed
 * call kept as the same Call with the new session id.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.data.CallState
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncOnReconnectJobTest : JobTestBase() {
    @Test
    fun reconnectUpdatesOngoingCallsAndClosesTheGoneOnes() {
        bob; carol
        val call = startCall(listOf("bob", "carol"))
        bob.join(call.id)
        await("bob joined") { call.getRemoteParticipants().any { it.id == "bob" && it.state == ParticipantState.Joined } }
        // Returns the signal bob sent, whose callId and sessionId identify the call it opened.
        val invite = { id: String ->
            bob.send(id, SignalEvent.JOIN) { setMediaFlow(MediaFlow.P2P).setParticipants(listOf(Participant.Builder().id(ME).build())) }
        }
        val gone = invite(newCallId())
        val renewed = invite(newCallId())
        await("invites") { listOf(gone, renewed).all { callClient.getOngoingCall(it.callId) != null } }
        val goneCall = callClient.getOngoingCall(gone.callId)!!
        val renewedCall = callClient.getOngoingCall(renewed.callId)!!

        val chat = ChatClient.getClient()
        chat.disconnect()
        val renewedAck = try {
            carol.join(call.id)
            bob.send(call.id, SignalEvent.SWITCH_MEDIA_FLOW) { setSessionId(call.sessionId).setMediaFlow(MediaFlow.SFU) }
            bob.send(gone.callId, SignalEvent.LEAVE) { setSessionId(gone.sessionId) }
            bob.send(renewed.callId, SignalEvent.LEAVE) { setSessionId(renewed.sessionId) }
            // The re-invite's acknowledgement becomes renewedAck, whose sessionId the renewed call
            // must adopt after the sync.
            invite(renewed.callId)
        } finally {
            chat.connect(ME)
        }
        await("gone call closed") { goneCall.state is CallState.Closed && goneCall !in callClient.ongoingCalls }
        await("synced") {
            call.mediaFlow == MediaFlow.SFU && renewedCall.sessionId == renewedAck.sessionId
                    && call.getRemoteParticipants().any { it.id == "carol" && it.state == ParticipantState.Joined }
        }
        assertEquals(CallState.Connected, call.state)
        // The renewed call is still registered under its id rather than being replaced.
        assertEquals(renewedCall, callClient.getOngoingCall(renewed.callId))
    }
}
