/*
 * Checks media connections in both media flows, and that RTCClient's SDP steps end instead of
 * hanging when they fail. record writes each connection-state change and each remote track added
 * or removed as a short string in events. In P2P, each far end that joins must get an OFFER and
 * MEDIA_CONNECTED from the local side and go from Connecting to Connected. Its audio and video
 * tracks must also arrive, and a LEAVE removes them. In SFU, the far end's tracks arrive only
 * after it joins, publishes and sends MEDIA_CONNECTED.
 */
package com.valriria.jobs

import com.valriria.FarEnd
import com.valriria.JobTestBase
import com.valriria.call.Call
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.Participant
import com.valriria.call.providers.PeerConnectionFactoryProvider
import com.valriria.call.tracks.CameraCapturer
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.RTCClient
import com.valriria.rtcclient.model.CallParticipant
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.SessionDescription

class MediaConnectionJobTest : JobTestBase() {
    /**
     * Shared by record and the checks; cleared between the P2P and SFU parts so old entries can't
     * satisfy later waits.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Each listener uses its own key. Entries read "<id> <state>", "<id> +<track id>" or "<id>
     * -<track id>".
     */
    private fun Call.record() {
        setListener("state", CallEventsListener.ParticipantConnectionStateChangeListener { _, p, state -> events += "${p.id} $state" })
        setListener("+a", CallEventsListener.RemoteAudioTrackAddedListener { _, p, track -> events += "${p.id} +${track.id()}" })
        setListener("+v", CallEventsListener.RemoteVideoTrackAddedListener { _, p, track -> events += "${p.id} +${track.id()}" })
        setListener("-a", CallEventsListener.RemoteAudioTrackRemovedListener { _, p, track -> events += "${p.id} -${track.id()}" })
        setListener("-v", CallEventsListener.RemoteVideoTrackRemovedListener { _, p, track -> events += "${p.id} -${track.id()}" })
    }

    @Test
    fun p2pConnectsEachJoinedParticipantAndSfuSubscribesToMediaConnectedOnes() {
        val call = startCall(listOf(vic.userId, wes.userId)) { // a video track of its own, so that video is offered
            setLocalVideoTracks(listOf(SCTVideoTrack(CameraCapturer(app), "camera", false)))
        }.apply { record() }
        for (far in listOf(vic, wes)) {
            val id = far.userId
            far.join(call.id)
            // Remote track ids are expected as "<user>-audio" and "<user>-video".
            await("$id connected with tracks") { events.containsAll(listOf("$id Connected", "$id +$id-audio", "$id +$id-video")) }
            // Exactly Connecting then Connected, with no other "Conn…" state in between for this
            // participant.
            assertEquals(listOf("$id Connecting", "$id Connected"), events.filter { it.startsWith("$id Conn") })
            // from is compared only on the user part before '/', so the client part doesn't
            // matter.
            assertEquals(ME, far.awaitSignal(call.id, SignalEvent.OFFER).from.substringBefore('/'))
            assertEquals(ME, far.awaitSignal(call.id, SignalEvent.MEDIA_CONNECTED).from.substringBefore('/'))
        }
        // The LEAVE carries the call's session id.
        vic.send(call.id, SignalEvent.LEAVE) { setSessionId(call.sessionId) }
        await("vic's tracks removed") { events.containsAll(listOf("vic -vic-audio", "vic -vic-video")) }

        events.clear()
        val sfu = startCall(listOf(vic.userId), MediaFlow.SFU).apply { record() }
        await("offer to the media server connected") { sfu.needSendMediaConnected() }
        vic.join(sfu.id)
        // vic joins, publishes and sends MEDIA_CONNECTED in that order before its tracks are
        // expected.
        vic.publish(sfu.id, sfu.sessionId)
        vic.send(sfu.id, SignalEvent.MEDIA_CONNECTED) { setSessionId(sfu.sessionId) }
        await("vic's tracks through the media server, after CONNECT to vic") { events.containsAll(listOf("vic +vic-audio", "vic +vic-video")) }
    }

    @Test
    fun sdpStepsThatFailOrHaveNoPeerConnectionEndInsteadOfHanging() {
        // Built directly from its constructor, not through the call client.
        val call = Call(emptyList(), "session", MediaFlow.P2P, null, ME, Participant(ME, ME_CLIENT), newCallId(), false)
        val peer = CallParticipant(ParticipantIdentity("vic", "vic-phone"))
        // Runs the suspending step on another thread; get throws TimeoutException after 5 seconds,
        // so a step that never finishes fails the test instead of hanging it.
        fun <T> within5s(step: suspend () -> T): T = CompletableFuture.supplyAsync { runBlocking { step() } }.get(5, TimeUnit.SECONDS)
        assertNull(within5s { RTCClient(call, false).createAnswerSdp(peer) }) // no remote offer to answer
        // currentFactory is reached by reflection; get and set take a null receiver because it is
        // read as a static field.
        val factory = PeerConnectionFactoryProvider::class.java.getDeclaredField("currentFactory").apply { isAccessible = true }
        val current = factory.get(null)
        factory.set(null, null) // no factory: the participant gets no peer connection
        try {
            val rtc = RTCClient(call, false)
            assertNull(within5s { rtc.createOfferSdp(peer) })
            assertNull(within5s { rtc.createAnswerSdp(peer) })
            // addRemoteSdp reports failure through its Result rather than returning null.
            assertTrue(within5s { rtc.addRemoteSdp(peer, SessionDescription.Type.OFFER, "v=0") }.isFailure)
        } finally {
            // The saved factory is put back even on failure, leaving the provider as it was found.
            factory.set(null, current)
        }
    }

    companion object { // far ends that send an audio and a video track
        val vic by lazy { FarEnd("vic", "vic-phone", sendsAudio = true, sendsVideo = true) }
        val wes by lazy { FarEnd("wes", "wes-phone", sendsAudio = true, sendsVideo = true) }
    }
}
