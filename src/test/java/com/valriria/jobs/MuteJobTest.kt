/*
 * Mutes and then unmutes the local microphone in a call with bob. The listener keeps only the
 * local participant's events. After each step the test checks the signal bob receives, the
 * reported Mute events, the audio track's enabled flag and the participant's muted flag. A
 * repeated mute(true) between the two steps must send no second MUTE signal, which the final count
 * checks.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.ParticipantEvent
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MuteJobTest : JobTestBase() {
    @Test
    fun muteSilencesTheMicrophoneAndTellsTheOthers() {
        val call = startCall(listOf(bob.userId))
        bob.join(call.id)
        val events = CopyOnWriteArrayList<ParticipantEvent>()
        // Filtering on ME keeps bob's own events out, so the list can be compared exactly.
        call.setListener("mute", CallEventsListener.ParticipantEventListener { _, p, e -> if (p.id == ME) events.add(e) })
        val mic = call.localParticipant.audioTracks.single()

        call.mute(true)
        assertEquals("$ME/$ME_CLIENT", bob.awaitSignal(call.id, SignalEvent.MUTE).from)
        await("mute reported") { events == listOf(ParticipantEvent.Mute(true)) }
        assertFalse(mic.getEnabled())
        assertTrue(call.localParticipant.muted)
        call.mute(true) // already muted: nothing more happens

        call.mute(false)
        bob.awaitSignal(call.id, SignalEvent.UNMUTE)
        await("unmute reported") { events == listOf(ParticipantEvent.Mute(true), ParticipantEvent.Mute(false)) }
        assertTrue(mic.getEnabled())
        assertFalse(call.localParticipant.muted)
        // Exactly one MUTE reached bob, so the repeated mute(true) sent nothing.
        assertEquals(1, bob.signals(call.id, SignalEvent.MUTE).size)
    }
}
