/*
 * Runs the same scenario twice on a fresh call with P2P media to bob. First the local side asks
 * for SFU through switchToSfu, then bob asks with a SWITCH_MEDIA_FLOW signal. In both runs the
 * call's mediaFlow becomes SFU, the flow listener fires exactly once, and bob sees an extra
 * MEDIA_CONNECTED once the local offer to the media server connects.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test

class SwitchToSfuJobTest : JobTestBase() {
    @Test
    fun switchToSfuOffersToTheMediaServerWhoeverAsks() {
        for (byBob in listOf(false, true)) {
            val call = startCall(listOf(bob.userId))
            bob.join(call.id)
            bob.awaitSignal(call.id, SignalEvent.MEDIA_CONNECTED) // P2P media with bob
            // The current count lets the final wait detect the new MEDIA_CONNECTED that comes from
            // the media-server connection.
            val p2pConnected = bob.signals(call.id, SignalEvent.MEDIA_CONNECTED).size
            val flows = AtomicInteger()
            call.setListener("flow", CallEventsListener.CallMediaFlowChangeListener { flows.incrementAndGet() })

            if (byBob) bob.send(call.id, SignalEvent.SWITCH_MEDIA_FLOW) { setSessionId(call.sessionId).setMediaFlow(MediaFlow.SFU) }
            else {
                val results = CopyOnWriteArrayList<Result<Boolean>>()
                // The callback must run once with success(true), and the request must reach bob
                // with flow SFU.
                call.switchToSfu { results.add(it) }
                await("switch callback") { results.isNotEmpty() }
                assertEquals(listOf(Result.success(true)), results)
                assertEquals(MediaFlow.SFU, bob.awaitSignal(call.id, SignalEvent.SWITCH_MEDIA_FLOW).mediaFlow)
            }
            // One change notification per switch, since each run attaches its listener to a new
            // call.
            await("media flow change reported") { call.mediaFlow == MediaFlow.SFU && flows.get() == 1 }
            // Alice's offer to the media server connects, which the server tells bob
            await("media server connected") { bob.signals(call.id, SignalEvent.MEDIA_CONNECTED).size > p2pConnected }
        }
    }
}
