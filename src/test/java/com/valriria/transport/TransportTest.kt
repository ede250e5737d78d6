/*
 * Checks how the call transport handles signals while the default chat client is disconnected.
 * Five signals are sent and one participant's pending signals are cleared. Nothing may complete
 * before the client reconnects; after that, the remaining sends complete with a success or a typed
 * call exception.
 */
package com.valriria.transport

import com.valriria.JobTestBase
import com.valriria.call.data.SceytCallException
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportTest : JobTestBase() {
    @Test
    fun waitsWhileDisconnectedDropsTheParticipantsSignalsAndMapsAckErrors() {
        val callId = newCallId()
        // This map is concurrent because callbacks can run off the test thread while await reads
        // it.
        val results = ConcurrentHashMap<String, Result<Signal>>()
        // The transport is always given callId, even when the signal carries a different call id,
        // as GET_CALL's empty one does.
        fun send(key: String, event: SignalEvent, to: String = "", call: String = callId) = callClient.transport.sendSignal(
                Signal.Builder().setCallId(call).setEvent(event).setTo(to).build(), callId) { results[key] = it }
        val chat = ChatClient.getClient()
        chat.disconnect()
        try {
            send("offer bob", SignalEvent.OFFER, "bob/bob-phone")
            send("ice bob", SignalEvent.ICE, "bob/bob-phone")
            send("ice carol", SignalEvent.ICE, "carol/carol-phone")
            send("info bob", SignalEvent.INFO, "bob/bob-phone")
            send("get calls", SignalEvent.GET_CALL, call = "")
            callClient.transport.clearParticipantSignals(callId, ParticipantIdentity("bob", "bob-phone"))
            assertTrue(results.isEmpty())
        } finally {
            // This is in finally so the client reconnects even when an assertion above fails.
            chat.connect(ME)
        }
        // On connect the rest goes out; bob's OFFER and ICE, which would have gone first, are gone
        await("results") { results.keys == setOf("ice carol", "info bob", "get calls") }
        assertEquals(SignalEvent.GET_CALL, results["get calls"]!!.getOrThrow().event)
        // The server's error acknowledgement (no such call) comes as the matching exception
        assertEquals(4001, (results["ice carol"]!!.exceptionOrNull() as SceytCallException.CallNotFound).code)
        assertTrue(results["info bob"]!!.exceptionOrNull() is SceytCallException.CallNotFound)
    }
}
