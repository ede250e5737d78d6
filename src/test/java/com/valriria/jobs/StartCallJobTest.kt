package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.CallState
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

class StartCallJobTest : JobTestBase() {
    @Test
    fun joinStartsTheCallAndInvitesTheOthers() {
        bob
        val call = startCall(listOf("bob"))
        val invite = bob.awaitSignal(call.id, SignalEvent.INVITE)
        assertEquals(call.sessionId, invite.sessionId)
        assertEquals(ME, call.createdBy)
        assertEquals(listOf("bob"), call.getRemoteParticipants().map { it.id })
    }
}
