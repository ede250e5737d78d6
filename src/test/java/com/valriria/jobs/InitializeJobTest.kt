/*
 * Checks that CallClient keeps one instance. requireInstance throws IllegalArgumentException while
 * instance is null, and initialize hands back the existing client. Two calls are then made while
 * chat is down, so only the server knows them. After reconnect, onOngoingCallsUpdated must include
 * both, with session ids and creator matching the server's acks.
 */
package com.valriria.jobs

import com.valriria.CallClient
import com.valriria.JobTestBase
import com.valriria.call.Call
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class InitializeJobTest : JobTestBase() {
    @Test
    fun initializeReportsTheServersCallsOnceConnected() {
        val initialized = CallClient.instance
        // Cleared only for the requireInstance check; finally puts the initialized client back
        // even if the assertion fails.
        CallClient.instance = null
        try {
            assertThrows(IllegalArgumentException::class.java) { CallClient.requireInstance() }
        } finally {
            CallClient.instance = initialized
        }
        // A second initialize with the same chat client returns the same object.
        assertSame(callClient, CallClient.initialize(app, ChatClient.getClient()))

        val reported = CopyOnWriteArrayList<List<Call>>()
        callClient.setListener("initialize", object : CallClient.ClientListener {
            override fun onOngoingCallsUpdated(calls: List<Call>) { reported.add(calls) }
        })
        // Calls made while offline are known to the server only
        val chat = ChatClient.getClient()
        chat.disconnect()
        val acks = try {
            // Two JOINs from bob naming ME; their acks hold the call and session ids the checks
            // compare against.
            List(2) {
                bob.send(newCallId(), SignalEvent.JOIN) {
                    setMediaFlow(MediaFlow.P2P).setParticipants(listOf(Participant.Builder().id(ME).build()))
                }
            }
        } finally {
            chat.connect(ME)
        }
        // Any single report that holds both call ids satisfies the wait, so earlier partial
        // reports don't matter.
        await("server's calls reported") { reported.any { calls -> calls.map { it.id }.containsAll(acks.map { it.callId }) } }
        for (ack in acks) {
            val call = callClient.getOngoingCall(ack.callId)!!
            assertEquals(ack.sessionId, call.sessionId)
            assertEquals("bob", call.createdBy)
        }
    }
}
