package com.valriria.jobs

import com.valriria.FarEnd
import com.valriria.JobTestBase
import com.valriria.call.Call
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.tracks.CameraCapturer
import com.valriria.call.tracks.SCTVideoTrack
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

class MediaConnectionJobTest : JobTestBase() {
    private val events = CopyOnWriteArrayList<String>()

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
            await("$id connected with tracks") { events.containsAll(listOf("$id Connected", "$id +$id-audio", "$id +$id-video")) }
            assertEquals(listOf("$id Connecting", "$id Connected"), events.filter { it.startsWith("$id Conn") })
            assertEquals(ME, far.awaitSignal(call.id, SignalEvent.OFFER).from.substringBefore('/'))
            assertEquals(ME, far.awaitSignal(call.id, SignalEvent.MEDIA_CONNECTED).from.substringBefore('/'))
        }
        vic.send(call.id, SignalEvent.LEAVE) { setSessionId(call.sessionId) }
        await("vic's tracks removed") { events.containsAll(listOf("vic -vic-audio", "vic -vic-video")) }

        events.clear()
        val sfu = startCall(listOf(vic.userId), MediaFlow.SFU).apply { record() }
        await("offer to the media server connected") { sfu.needSendMediaConnected() }
        vic.join(sfu.id)
        vic.publish(sfu.id, sfu.sessionId)
        vic.send(sfu.id, SignalEvent.MEDIA_CONNECTED) { setSessionId(sfu.sessionId) }
        await("vic's tracks through the media server, after CONNECT to vic") { events.containsAll(listOf("vic +vic-audio", "vic +vic-video")) }
    }

    companion object { // far ends that send an audio and a video track
        val vic by lazy { FarEnd("vic", "vic-phone", sendsAudio = true, sendsVideo = true) }
        val wes by lazy { FarEnd("wes", "wes-phone", sendsAudio = true, sendsVideo = true) }
    }
}
