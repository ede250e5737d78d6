/*
 * Checks joining a call bob started, by passing its session id in JoinCallOptions. A stale session
 * id must get the call refused, closed and dropped. The real one must give a Connected call whose
 * session and creator match bob's. Bob must also get a JOIN from the local identity, and the
 * remote participants must come from the ack.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.tracks.SCTAudioTrack
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class JoinExistingCallJobTest : JobTestBase() {
    @Test
    fun joinWithTheSessionJoinsTheCallAndTellsTheOthers() {
        val callId = newCallId()
        // Bob's JOIN naming ME makes the call known here before the local join; started keeps the
        // server's session id.
        val started = bob.send(callId, SignalEvent.JOIN) {
            setMediaFlow(MediaFlow.P2P).setParticipants(listOf(Participant.Builder().id(ME).build()))
        }
        await("invited") { callClient.getOngoingCall(callId) != null }
        // Both attempts share the call id, the P2P flow and one audio track, so only the session
        // id differs.
        fun join(sessionId: String) = callClient.join(JoinCallOptions.Builder(callId).setSessionId(sessionId)
                .setMediaFlow(MediaFlow.P2P).setLocalAudioTracks(listOf(SCTAudioTrack("audio-join"))).build()).getOrThrow()

        // The JOIN carries the session: the server refuses a stale one
        val stale = join("stale-session")
        await("stale join refused") { stale.state is CallState.Closed && callClient.getOngoingCall(callId) == null }

        val call = join(started.sessionId)
        await("joined") { call.localParticipant.state == ParticipantState.Joined }
        assertEquals(CallState.Connected, call.state)
        assertEquals(started.sessionId, call.sessionId)
        assertEquals("bob", call.createdBy)
        val told = bob.awaitSignal(callId, SignalEvent.JOIN)
        assertEquals("$ME/$ME_CLIENT", told.from)
        // Participants are compared as "id/clientId" strings against bob.identity.
        await("participants from the ack") { call.getRemoteParticipants().map { "${it.id}/${it.clientId}" } == listOf(bob.identity) }
    }
}
