/*
 * Checks hold and unhold on a call with hal, who sends audio. Holding must send HOLD from the
 * local identity and report Hold(true) for the local participant. It must also set onHold and
 * disable the microphone track and every incoming audio track. Unholding sends UNHOLD, reports
 * Hold(false) and enables them again.
 */
package com.valriria.jobs

import com.valriria.FarEnd
import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.ParticipantEvent
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.AudioTrack

class HoldJobTest : JobTestBase() {
    @Test
    fun holdPausesLocalAndIncomingAudioAndTellsTheOthers() {
        val call = startCall(listOf(hal.userId))
        val incoming = CopyOnWriteArrayList<AudioTrack>()
        val events = CopyOnWriteArrayList<ParticipantEvent>()
        call.setListener("audio", CallEventsListener.RemoteAudioTrackAddedListener { _, _, track -> incoming.add(track) })
        // Only events for participant ME are kept, so the list holds just the hold toggles in
        // order.
        call.setListener("hold", CallEventsListener.ParticipantEventListener { _, p, e -> if (p.id == ME) events.add(e) })
        hal.join(call.id)
        await("hal's audio") { incoming.isNotEmpty() }
        // single() also asserts that the call has exactly one local audio track.
        val mic = call.localParticipant.audioTracks.single()

        call.hold(true)
        assertEquals("$ME/$ME_CLIENT", hal.awaitSignal(call.id, SignalEvent.HOLD).from)
        await("hold reported") { events == listOf(ParticipantEvent.Hold(true)) }
        assertTrue(call.localParticipant.onHold)
        await("audio paused") { !mic.getEnabled() && incoming.none { it.enabled() } }

        call.hold(false)
        hal.awaitSignal(call.id, SignalEvent.UNHOLD)
        await("unhold reported") { events.last() == ParticipantEvent.Hold(false) }
        await("audio resumed") { mic.getEnabled() && incoming.all { it.enabled() } }
        assertFalse(call.localParticipant.onHold)
    }

    companion object {
        /**
         * Created on first use and kept in the companion, so it is shared across this class's
         * tests.
         */
        val hal by lazy { FarEnd("hal", "hal-phone", sendsAudio = true) }
    }
}
