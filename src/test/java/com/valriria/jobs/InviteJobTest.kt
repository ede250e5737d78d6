/*
 * Checks invite and addParticipants. An invite made while chat is down, before the call's session
 * exists, must wait and go out after the join; carol is then reported as added. addParticipants
 * must skip bob, who is already in the call, invite the rest and report them together as one list.
 */
package com.valriria.jobs

import com.valriria.FarEnd
import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

class InviteJobTest : JobTestBase() {
    @Test
    fun inviteAndAddParticipantsSendInvitesAndReportTheNewOnes() {
        bob; carol; dave
        val added = CopyOnWriteArrayList<List<String>>()
        // Before the session exists the invite waits, and goes out after the join
        val chat = ChatClient.getClient()
        chat.disconnect()
        val call = try {
            callClient.join(JoinCallOptions.Builder(newCallId()).setParticipantsIds(listOf("bob")).setMediaFlow(MediaFlow.P2P)
                    .build()).getOrThrow().apply {
                // The listener is set inside apply, while still disconnected, so carol's report
                // comes after it is in place.
                setListener("added", CallEventsListener.ParticipantsAddedListener { _, p -> added.add(p.map { it.id }) })
                invite("carol")
            }
        } finally {
            chat.connect(ME)
        }
        await("joined") { call.state == CallState.Connected }
        carol.awaitSignal(call.id, SignalEvent.INVITE)
        await("carol reported") { added.contains(listOf("carol")) }

        // bob is already in the call and is skipped
        call.addParticipants(listOf("bob", "dave", "erin"))
        dave.awaitSignal(call.id, SignalEvent.INVITE)
        await("dave and erin reported") { added.contains(listOf("dave", "erin")) }
        // erin has no far end in this test but is still listed as a remote participant.
        assertEquals(listOf("bob", "carol", "dave", "erin"), call.getRemoteParticipants().map { it.id }.sorted())
        // Exactly one INVITE addressed to bob, the one from the join; addParticipants sent him
        // none.
        assertEquals(1, bob.signals(call.id, SignalEvent.INVITE).count { it.to == "bob" })
    }

    companion object {
        val dave by lazy { FarEnd("dave", "dave-phone") }
    }
}
