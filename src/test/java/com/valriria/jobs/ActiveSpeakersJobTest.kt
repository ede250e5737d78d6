/*
 * Checks speaker detection for the local participant. Once bob's media is connected, the unmuted
 * local audio must make it both speaking and dominant, with an audio level above 0.1. The two
 * speaker listeners must also receive it. Stats for the whole call and for bob are then fetched
 * through callbacks. Muting must empty the active list, report a null dominant speaker and drop
 * the level below 0.1.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.rtcclient.model.ParticipantStatsReport
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.RTCStatsReport

class ActiveSpeakersJobTest : JobTestBase() {
    @Test
    fun theUnmutedLocalParticipantSpeaksAndMutingSilencesThem() {
        bob
        val call = startCall(listOf("bob"))
        // Copy-on-write lists, so listener callbacks can append while the awaits read them.
        val active = CopyOnWriteArrayList<List<ActiveSpeakerInfo>>()
        val dominant = CopyOnWriteArrayList<ActiveSpeakerInfo?>()
        call.setListener("speakers", CallEventsListener.ActiveSpeakersChangeListener { _, speakers -> active.add(speakers) })
        call.setListener("dominant", CallEventsListener.DominantSpeakerChangeListener { _, speaker -> dominant.add(speaker) })
        bob.join(call.id)
        await("bob's media connected") { call.getRemoteParticipants().singleOrNull()?.connectionState == ParticipantConnectionState.Connected }
        val me = call.localParticipant
        await("me speaking and dominant") { call.isSpeaking(me) && call.isDominantSpeaker(me) }
        assertTrue(call.getAudioLevel(me)!! > 0.1)
        assertEquals(listOf(ME), call.getActiveSpeakers().map { it.participant.id })
        await("listeners heard me") { active.lastOrNull()?.map { it.participant.id } == listOf(ME) && dominant.lastOrNull()?.participant?.id == ME }

        // Both results arrive through callbacks, so they are held in vars and awaited together.
        // The call-wide stats are expected to hold one entry, for bob.
        var stats: List<ParticipantStatsReport>? = null
        var bobStats: Result<RTCStatsReport>? = null
        call.getStats { stats = it }
        call.getParticipantStats(call.getRemoteParticipants().single()) { bobStats = it }
        await("stats") { stats != null && bobStats != null }
        assertEquals(listOf("bob"), stats!!.map { it.participant.id })
        assertTrue(bobStats!!.getOrThrow().statsMap.isNotEmpty())

        call.mute(true)
        // This check gets an explicit 8_000 timeout instead of the one the other awaits use.
        await("me silent", 8_000) { !call.isSpeaking(me) && !call.isDominantSpeaker(me) && call.getActiveSpeakers().isEmpty() }
        // The listeners must end on an empty list and a null dominant speaker, not just stop
        // reporting.
        await("listeners heard the silence") { active.last().isEmpty() && dominant.last() == null }
        assertTrue(call.getAudioLevel(me)!! < 0.1)
    }
}
