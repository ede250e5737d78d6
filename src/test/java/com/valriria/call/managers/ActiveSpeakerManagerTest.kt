/*
 * Tests ActiveSpeakerManager against a fake connection whose audio levels the test changes while
 * it runs. A dynamic proxy answers getStats with one inbound audio stat per participant, read from
 * the levels map, and counts each poll. A collector on an unconfined dispatcher records every
 * dominant-speaker value with the time it was seen. The steps then check in turn: the speaking
 * threshold, list order by level, the delay before a takeover, a quieter speaker not displacing
 * the dominant one, and decay to silence.
 */
package com.valriria.call.managers

import com.valriria.JobTestBase
import com.valriria.call.Call
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.Participant
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.rtclisteners.IRtcConnection
import com.sceyt.chat.models.signal.MediaFlow
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

class ActiveSpeakerManagerTest : JobTestBase() {
    @Test
    fun thresholdsAndHysteresisOfTheSpeakers() {
        val bob = Participant("bob", "bob-phone")
        val carol = Participant("carol", "carol-phone")
        val call = Call(listOf(bob, carol), "session", MediaFlow.SFU, null, ME, Participant(ME, ME_CLIENT), newCallId(), false)
        // The connection reports each remote participant's incoming audio at the level the test sets
        val levels = ConcurrentHashMap(mapOf("bob" to 0.05, "carol" to 0.3))
        val polls = AtomicInteger()
        // Only getStats is answered; every other interface method returns null. Each poll returns
        // identity-to-report pairs whose single stat carries the current level.
        val rtc = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRtcConnection::class.java)) { _, method, _ ->
            if (method.name != "getStats") return@newProxyInstance null
            polls.incrementAndGet()
            listOf(bob, carol).map { p ->
                val inbound = RTCStats(0, "inbound-rtp", "in", mapOf("kind" to "audio", "audioLevel" to levels[p.id]))
                ParticipantIdentity(p.id, p.clientId) to RTCStatsReport(0, mapOf("in" to inbound))
            }
        } as IRtcConnection
        call.callConnectionClient = CallConnectionClient(call, callClient.transport, rtc)
        val manager = ActiveSpeakerManager(call)
        val dominants = CopyOnWriteArrayList<Pair<ActiveSpeakerInfo?, Long>>()
        // Unconfined runs the collector on the emitting thread, so each value is stamped with the
        // time it arrived.
        val collector = CoroutineScope(Dispatchers.Unconfined)
        collector.launch { manager.dominantSpeaker.collect { dominants.add(it to System.currentTimeMillis()) } }
        fun active() = manager.activeSpeakers.value.map { it.participant.id }
        fun dominant() = manager.dominantSpeaker.value?.participant?.id
        // Waits for more than count polls beyond the number seen at the call. For example, from 40
        // and count 10, it waits until polls reach 51.
        fun awaitPolls(count: Int) = polls.get().let { from -> await("$count polls") { polls.get() > from + count } }
        try {
            manager.start()
            // Under the threshold (smoothed 0.075 < 0.1) bob is heard but not speaking
            await("carol dominant") { dominant() == "carol" && manager.getAudioLevel(bob) != null }
            assertFalse(manager.isSpeaking(bob))
            assertTrue(manager.getAudioLevel(bob)!! in 0.0..0.1)
            assertEquals(listOf("carol"), active())

            // Louder bob speaks first in the list at once, but takes over only after a second of speaking
            levels["bob"] = 0.9
            // Both the StateFlow and the collected list must show bob, so the timestamp checked
            // next belongs to bob's takeover.
            await("bob dominant, and collected", 5_000) { dominant() == "bob" && dominants.last().first?.participant?.id == "bob" }
            assertEquals(listOf("bob", "carol"), active())
            // The initial null, then carol, then bob: the dominant speaker changed exactly twice.
            assertEquals(listOf(null, "carol", "bob"), dominants.map { it.first?.participant?.id })
            val (bobInfo, bobSince) = dominants.last()
            // More than a second passes between bob starting to speak and his takeover being
            // collected.
            assertTrue(bobSince - bobInfo!!.speakingStartTime > 1_000)

            // A speaker under 50% comes first in the list but does not take over
            levels["bob"] = 0.2
            levels["carol"] = 0.45
            // Ten more polls let the smoothed levels settle before the order is checked. Carol at
            // 0.45 now leads the list, but bob stays dominant.
            awaitPolls(10)
            assertEquals(listOf("carol", "bob"), active())
            assertTrue(manager.isDominantSpeaker(bob) && !manager.isDominantSpeaker(carol))

            // Silence: the levels decay under the threshold, then no one is active or dominant
            levels["bob"] = 0.0
            levels["carol"] = 0.0
            // A longer timeout, since the levels only decay step by step under the threshold.
            await("silence", 8_000) { active().isEmpty() && dominant() == null }
            assertFalse(manager.isSpeaking(carol))
            assertTrue(manager.getAudioLevel(carol)!! < 0.1)
        } finally {
            // The manager is stopped and the collector cancelled even when an assertion fails.
            manager.stop()
            collector.cancel()
        }
    }
}
