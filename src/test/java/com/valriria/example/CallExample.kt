/*
 * Shows the order the steps need: each wait must pass before the next FarEnd step runs. Bob must
 * see the INVITE and the local media must connect before RINGING goes out. Bob joins, and the test
 * waits for his Joined state and then his media connection. Mute, leave and the final printout
 * come last. waitFor pumps the main looper between checks, so callbacks posted there run during
 * the test.
 */
package com.valriria.example

import android.os.Looper
import com.valriria.CallClient
import com.valriria.FarEnd
import com.valriria.call.Call
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.tracks.SCTAudioTrack
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's part of a P2P call from alice to bob, printing what the listeners report. Robolectric plays Android. */
@RunWith(RobolectricTestRunner::class)
class CallExample {
    @Test
    fun p2pCall() {
        val app = RuntimeEnvironment.getApplication()
        // apply runs connect("alice") before the client is assigned, so the chat client is already
        // connected when the call client is built on it.
        val chatClient = ChatClient.initialize(app, "alice-phone").apply { connect("alice") }
        val bob = FarEnd("bob", "bob-phone")
        val callClient = CallClient.initialize(app, chatClient)

        // join returns a Result, and getOrThrow fails the test at once if joining fails. The
        // participant ids, the P2P flow and the one local audio track all go into the options
        // before build.
        val call = callClient.join(JoinCallOptions.Builder("example-call")
                .setParticipantsIds(listOf("bob"))
                .setMediaFlow(MediaFlow.P2P)
                .setLocalAudioTracks(listOf(SCTAudioTrack("alice-audio")))
                .build()).getOrThrow()
        // Registered under the key "example". Only the state, participant and event callbacks
        // print anything; the track, media-flow and speaker callbacks are left empty.
        call.setListener("example", object : CallEventsListener.CallAllEventsListener {
            override fun onCallStateChanged(call: Call, state: CallState) = println("call: $state")
            override fun onParticipantsAdded(call: Call, participants: List<Participant>) =
                    println("added: ${participants.map { it.id }}")
            override fun onParticipantStateChanged(call: Call, participant: Participant, state: ParticipantState, reason: String?) =
                    println("${participant.id}: $state")
            override fun onParticipantConnectionStateChanged(call: Call, participant: Participant, state: ParticipantConnectionState) =
                    println("${participant.id} media: $state")
            override fun onParticipantEvent(call: Call, participant: Participant, event: ParticipantEvent) =
                    println("${participant.id}: $event")
            override fun onRemoteAudioTrackAdded(call: Call, participant: Participant, audioTrack: org.webrtc.AudioTrack) {}
            override fun onRemoteVideoTrackAdded(call: Call, participant: Participant, videoTrack: org.webrtc.VideoTrack) {}
            override fun onRemoteVideoTrackRemoved(call: Call, participant: Participant, videoTrack: org.webrtc.VideoTrack) {}
            override fun onRemoteAudioTrackRemoved(call: Call, participant: Participant, audioTrack: org.webrtc.AudioTrack) {}
            override fun onCallMediaFlowChanged(call: Call) {}
            override fun onActiveSpeakersChanged(call: Call, speakers: List<com.valriria.call.data.ActiveSpeakerInfo>) {}
            override fun onDominantSpeakerChanged(call: Call, speaker: com.valriria.call.data.ActiveSpeakerInfo?) {}
        })

        // The RINGING is tagged with the call's sessionId, so it belongs to the session the local
        // join created.
        bob.awaitSignal(call.id, SignalEvent.INVITE)
        waitFor { call.localParticipant.connectionState == ParticipantConnectionState.Connected }
        bob.send(call.id, SignalEvent.RINGING) { setSessionId(call.sessionId) }
        waitFor { call.getRemoteParticipants().any { it.state == ParticipantState.Ringing } }
        bob.join(call.id)
        // Joined and media Connected are awaited separately, because a remote participant's
        // signalling state and its connection state change on their own.
        waitFor { call.getRemoteParticipants().any { it.state == ParticipantState.Joined } }
        waitFor { call.getRemoteParticipants().any { it.connectionState == ParticipantConnectionState.Connected } }

        call.mute(true)
        // The mute is checked on bob's side, by the MUTE signals recorded for this call.
        waitFor { bob.signals(call.id, SignalEvent.MUTE).isNotEmpty() }
        // Leaving goes through the call client rather than the call, and the wait checks that the
        // local participant has reached Left.
        callClient.leave(call)
        waitFor { call.localParticipant.state == ParticipantState.Left }
        println("alice: ${call.localParticipant.state}, bob: ${call.getRemoteParticipants().map { it.state }}")
    }

    /**
     * Polls done for at most 5_000 ms. Between checks it runs every task queued on the main looper
     * and sleeps 10 ms. It returns quietly on timeout. The last idle runs callbacks posted by the
     * step that made done true.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
