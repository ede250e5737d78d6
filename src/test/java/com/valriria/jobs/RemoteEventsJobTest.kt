/*
 * Takes a joined call through a fixed sequence of remote signals. It checks that one
 * CallAllEventsListener and four single-purpose listeners hear the same events in the same order.
 * Both sides format each callback into a string with the shared stateLine and eventLine helpers,
 * so the final check is a plain list equality. The sequence covers carol's state changes, an
 * invited user who never answers, bob's four on/off flags, and a CLOSE that ends the call and
 * removes it from the client.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.Call
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import com.sceyt.chat.server.CallServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

class RemoteEventsJobTest : JobTestBase() {
    /**
     * `all` is filled by the single all-events listener and `subs` by the four separate listeners.
     * Copy-on-write lists allow callbacks on other threads to append while the test reads.
     */
    private val all = CopyOnWriteArrayList<String>()
    private val subs = CopyOnWriteArrayList<String>()

    /**
     * Returns null for the local participant, so only remote transitions are compared. For
     * example, carol declining with reason "busy" gives "carol Declined busy", and joining gives
     * "carol Joined null".
     */
    private fun stateLine(p: Participant, s: ParticipantState, r: String?) = if (p.id == ME) null else "${p.id} $s $r"
    /**
     * Uses the event's own string form, e.g. "bob Mute(muted=true)" as in the expected list.
     */
    private fun eventLine(p: Participant, e: ParticipantEvent) = "${p.id} $e"

    @Test
    fun remoteSignalsChangeParticipantsAndEveryListenerHearsThem() {
        carol
        val call = invitedBy(bob, listOf("carol"))
        call.setListener("all", object : CallEventsListener.CallAllEventsListener {
            override fun onCallStateChanged(call: Call, state: CallState) { all.add("call $state") }
            override fun onParticipantsAdded(call: Call, participants: List<Participant>) { all.add("added ${participants.map { it.id }}") }
            override fun onParticipantStateChanged(call: Call, participant: Participant, state: ParticipantState, reason: String?) { stateLine(participant, state, reason)?.let(all::add) }
            override fun onParticipantEvent(call: Call, participant: Participant, event: ParticipantEvent) { all.add(eventLine(participant, event)) }
            override fun onParticipantConnectionStateChanged(call: Call, participant: Participant, state: ParticipantConnectionState) {}
            override fun onRemoteAudioTrackAdded(call: Call, participant: Participant, audioTrack: AudioTrack) {}
            override fun onRemoteVideoTrackAdded(call: Call, participant: Participant, videoTrack: VideoTrack) {}
            override fun onRemoteVideoTrackRemoved(call: Call, participant: Participant, videoTrack: VideoTrack) {}
            override fun onRemoteAudioTrackRemoved(call: Call, participant: Participant, audioTrack: AudioTrack) {}
            override fun onCallMediaFlowChanged(call: Call) {}
            override fun onActiveSpeakersChanged(call: Call, speakers: List<ActiveSpeakerInfo>) {}
            override fun onDominantSpeakerChanged(call: Call, speaker: ActiveSpeakerInfo?) {}
        })
        call.setListener("state", CallEventsListener.CallStateChangeListener { _, s -> subs.add("call $s") })
        call.setListener("added", CallEventsListener.ParticipantsAddedListener { _, ps -> subs.add("added ${ps.map { it.id }}") })
        call.setListener("pstate", CallEventsListener.ParticipantStateChangeListener { _, p, s, r -> stateLine(p, s, r)?.let(subs::add) })
        call.setListener("event", CallEventsListener.ParticipantEventListener { _, p, e -> subs.add(eventLine(p, e)) })
        callClient.join(JoinCallOptions.Builder(call.id).setSessionId(call.sessionId).build())
        await("joined") { call.state == CallState.Connected }
        // Both listener sets must have heard Connected before any remote signal is sent, so both
        // lists start with Connecting and Connected.
        await("joined heard") { "call Connected".let { it in all && it in subs } }
        fun remote(id: String) = call.getRemoteParticipants().first { it.id == id }

        // Carol rings, declines with a reason, joins and leaves, giving four state lines in that
        // order.
        carol.send(call.id, SignalEvent.RINGING)
        carol.send(call.id, SignalEvent.DECLINE) { setMetadata(mapOf("reason" to "busy")) }
        carol.join(call.id)
        carol.send(call.id, SignalEvent.LEAVE)
        carol.send(call.id, SignalEvent.RINGING) // Left -> Ringing is refused: dropped
        // The no-answer timeout is lowered to 300 ms only around the invite and restored in
        // finally, so other tests keep the original value. It is restored before the NoAnswer
        // wait, so the test relies on the value being taken when the invite is made.
        val timeout = CallServer.getNoAnswerTimeoutMillis()
        CallServer.setNoAnswerTimeoutMillis(300)
        try {
            call.invite("erin")
            await("erin added") { all.contains("added [erin]") }
        } finally {
            CallServer.setNoAnswerTimeoutMillis(timeout)
        }
        await("erin no answer") { remote("erin").state == ParticipantState.NoAnswer }
        // Each of bob's four on-signals yields one event line, in the order sent. The four
        // off-signals that follow do the same.
        for (e in listOf(SignalEvent.MUTE, SignalEvent.HOLD, SignalEvent.VIDEO_ON, SignalEvent.SCREEN_SHARE_ON)) bob.send(call.id, e)
        await("bob flags on") { remote("bob").let { it.muted && it.onHold && it.videoEnabled && it.screenSharing } }
        for (e in listOf(SignalEvent.UNMUTE, SignalEvent.UNHOLD, SignalEvent.VIDEO_OFF, SignalEvent.SCREEN_SHARE_OFF)) bob.send(call.id, e)
        await("bob flags off") { remote("bob").let { !it.muted && !it.onHold && !it.videoEnabled && !it.screenSharing } }
        // Carol stays Left after the refused RINGING, which added no line.
        assertEquals(ParticipantState.Left, remote("carol").state)
        // The last off event, heard by both sets, marks that all of bob's signals were delivered.
        await("bob flags off heard") { "bob ScreenShare(started=false)".let { it in all && it in subs } }

        bob.send(call.id, SignalEvent.CLOSE)
        // Requiring equal sizes waits for the slower listener set to catch up before the lists are
        // compared.
        await("closed") { call.state is CallState.Closed && callClient.getOngoingCall(call.id) == null && subs.size == all.size }
        assertEquals(listOf("call Connecting", "call Connected", "carol Ringing null", "carol Declined busy", "carol Joined null",
                "carol Left null", "added [erin]", "erin NoAnswer null",
                "bob Mute(muted=true)", "bob Hold(hold=true)", "bob Video(enabled=true, track=null)", "bob ScreenShare(started=true)",
                "bob Mute(muted=false)", "bob Hold(hold=false)", "bob Video(enabled=false, track=null)", "bob ScreenShare(started=false)",
                "call Closed(reason=null)"), all)
        // The four single listeners saw exactly what the all-events listener saw, in the same
        // order.
        assertEquals(all, subs)
        // After the close, every remote participant's state is reset to Idle.
        assertTrue(call.getRemoteParticipants().all { it.state == ParticipantState.Idle })
    }
}
