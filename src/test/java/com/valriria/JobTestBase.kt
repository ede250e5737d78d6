/*
 * Sets up a test base for end-to-end call jobs under Robolectric. The process-wide chat client is
 * connected as ME once, and a CallClient is built on it before each test. await and
 * FarEnd.awaitSignal both idle the main looper between checks, so the listeners posted there run
 * while the test waits. FarEnd plays a remote user on its own chat client. It records every signal
 * it receives, answers OFFERs with a real WebRTC peer connection and trickles its ICE candidates
 * back to the sender. Calls get random ids, so tests that share these clients stay apart.
 */
package com.valriria

import android.app.Application
import android.os.Looper
import com.valriria.call.Call
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.tracks.SCTAudioTrack
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.SceytException
import com.sceyt.chat.models.signal.Ice
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import com.sceyt.chat.sceyt_callbacks.SignalCallback
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** The app's side of the jobs: the default chat client connected as [ME], and CallClient on it. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTestBase {
    protected lateinit var app: Application
    protected lateinit var callClient: CallClient

    @Before
    fun setUpCallClient() {
        app = RuntimeEnvironment.getApplication()
        // The chat client is initialized and connected only once per process. Later tests reuse
        // it, while CallClient is initialized again for each test.
        if (!ChatClient.isInitialized())
            ChatClient.initialize(app, ME_CLIENT).connect(ME)
        callClient = CallClient.initialize(app, ChatClient.getClient())
        // Reading the lazy bob and carol builds them, and building a FarEnd connects its chat
        // client.
        listOf(bob, carol) // connected before any call invites them
    }

    /** Runs the main looper, where listeners are called, until [done] holds. */
    protected fun await(what: String, timeoutMs: Long = 5_000, done: () -> Boolean) {
        // Each pass idles the main looper first, then checks done, and throws only after the
        // deadline. With the default 5000 ms that is about 500 passes of 10 ms sleep.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * A random id keeps calls from different tests apart on the shared clients.
     */
    protected fun newCallId() = "call-" + UUID.randomUUID()

    /** Starts a call to [participants] and waits until it is connected. */
    protected fun startCall(participants: List<String>, mediaFlow: MediaFlow = MediaFlow.P2P,
                            configure: JoinCallOptions.Builder.() -> Unit = {}): Call {
        // getOrThrow fails the test at once if join returns a failure. A random audio track id
        // avoids clashing with tracks from earlier tests.
        val call = callClient.join(JoinCallOptions.Builder(newCallId())
                .setParticipantsIds(participants)
                .setMediaFlow(mediaFlow)
                .setLocalAudioTracks(listOf(SCTAudioTrack("audio-" + UUID.randomUUID())))
                .apply(configure)
                .build()).getOrThrow()
        // Both a non-empty session id and the Connected state are required before the call counts
        // as started.
        await("call connected") { call.sessionId.isNotEmpty() && call.state == com.valriria.call.data.CallState.Connected }
        return call
    }

    /** [from] starts a new call inviting [ME] (and [others]); returns the call as the invite made it here. */
    protected fun invitedBy(from: FarEnd, others: List<String> = emptyList()): Call {
        val callId = newCallId()
        // The JOIN lists ME first, then others; this JOIN is what arrives here as the invite.
        from.send(callId, SignalEvent.JOIN) {
            setMediaFlow(MediaFlow.P2P)
            setParticipants((listOf(ME) + others).map { com.sceyt.chat.models.signal.Participant.Builder().id(it).build() })
        }
        await("invite to $callId") { callClient.getOngoingCall(callId) != null }
        // The call is looked up again once the wait has seen it non-null.
        return callClient.getOngoingCall(callId)!!
    }

    companion object {
        const val ME = "alice"
        const val ME_CLIENT = "alice-phone"
        /**
         * Lazy companion values, so each far end is created and connected at most once and shared
         * by all tests.
         */
        val bob by lazy { FarEnd("bob", "bob-phone") }
        val carol by lazy { FarEnd("carol", "carol-phone") }
    }
}

/** The far end of a call: another client of the chat stand-in, which sends signals and reads what arrives. */
class FarEnd(val userId: String, val clientId: String, private val sendsAudio: Boolean = false,
             private val sendsVideo: Boolean = false) {
    /**
     * Its own chat client instance, connected as userId, separate from the default client used by
     * ME.
     */
    val chat = ChatClient(clientId).apply { connect(userId) }
    /**
     * Thread-safe list, because the signal listener appends while the test thread filters it.
     */
    val received = CopyOnWriteArrayList<Signal>()
    val identity get() = "$userId/$clientId"
    /**
     * The factory is built only when a far end first answers or publishes.
     */
    private val factory by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }
    private val connections = HashMap<String, PeerConnection>()

    init {
        // An ICE candidate is added only to the connection keyed by its sender. Candidates from a
        // sender with no answered OFFER are recorded but otherwise ignored.
        chat.addSignalListener("far-end") { signal ->
            received.add(signal)
            if (signal.event == SignalEvent.OFFER) answer(signal)
            if (signal.event == SignalEvent.ICE)
                connections[signal.from]?.addIceCandidate(signal.ice.let { IceCandidate(it.sdpMid, it.sdpMLineIndex, it.candidate) })
        }
    }

    fun signals(callId: String, event: SignalEvent) = received.filter { it.callId == callId && it.event == event }

    /**
     * Polls until the deadline and returns the last matching signal, so a repeated event yields
     * its newest copy. The error lists the events that did arrive for the call.
     */
    fun awaitSignal(callId: String, event: SignalEvent, timeoutMs: Long = 5_000): Signal {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            signals(callId, event).lastOrNull()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("$userId got no $event for $callId; got ${received.filter { it.callId == callId }.map { it.event }}")
    }

    /** Sends a signal and waits for the server's acknowledgement. */
    fun send(callId: String, event: SignalEvent, build: Signal.Builder.() -> Unit = {}): Signal {
        // send blocks for up to 5 seconds. get throws a TimeoutException if no ack comes, or an
        // ExecutionException wrapping the error from onError.
        val ack = CompletableFuture<Signal>()
        val signal = Signal.Builder().setCallId(callId).setEvent(event).apply(build).build()
        chat.sendSignal(signal, object : SignalCallback {
            override fun onResult(signal: Signal) { ack.complete(signal) }
            override fun onError(exception: SceytException) { ack.completeExceptionally(exception) }
        })
        return ack.get(5, TimeUnit.SECONDS)
    }

    /** Joins the call it was invited to, with the invite's session. */
    fun join(callId: String) = send(callId, SignalEvent.JOIN) { setSessionId(awaitSignal(callId, SignalEvent.INVITE).sessionId) }

    /** Publishes its tracks to the call's media server (SFU): an OFFER to the call id. */
    fun publish(callId: String, sessionId: String) {
        // The peer is addressed to callId, so both the OFFER and its ICE candidates go to the call
        // id rather than to a user.
        val pc = peer(callId, sessionId, callId).apply { addTracks(this) }
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // The local description is set before the OFFER is sent, so the connection gathers
                // candidates for this session.
                pc.setLocalDescription(this, sdp)
                send(callId, SignalEvent.OFFER) { setSessionId(sessionId).setTo(callId).setSdp(sdp.description) }
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }, MediaConstraints())
    }

    private fun addTracks(pc: PeerConnection) {
        if (sendsAudio) pc.addTransceiver(factory.createAudioTrack("$userId-audio", factory.createAudioSource(MediaConstraints())))
        if (sendsVideo) pc.addTransceiver(factory.createVideoTrack("$userId-video", factory.createVideoSource(false)))
    }

    // Answers an OFFER with WebRTC, as a peer that sends nothing of its own (but an audio/video track if [sendsAudio]/[sendsVideo])
    private fun answer(offer: Signal) {
        // Keyed by the offer's sender, so later ICE from that sender reaches this connection, and
        // this peer's own candidates go back to it.
        val pc = peer(offer.callId, offer.sessionId, offer.from)
        connections[offer.from] = pc
        addTracks(pc)
        val observer = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(this, sdp)
                send(offer.callId, SignalEvent.ANSWER) { setSessionId(offer.sessionId).setTo(offer.from).setSdp(sdp.description) }
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }
        // This observer delegates everything to observer except onSetSuccess. Once the remote
        // OFFER is applied, it creates the answer, and observer's onCreateSuccess then sets it
        // locally and sends the ANSWER.
        pc.setRemoteDescription(object : SdpObserver by observer {
            override fun onSetSuccess() { pc.createAnswer(observer, MediaConstraints()) }
        }, SessionDescription(SessionDescription.Type.OFFER, offer.sdp))
    }

    // A peer connection that sends its ICE candidates to [to]
    private fun peer(callId: String, sessionId: String, to: String): PeerConnection =
        factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            // Each gathered candidate is sent as its own ICE signal with the session id and
            // target. The configuration has an empty server list, so only local candidates come
            // up.
            override fun onIceCandidate(candidate: IceCandidate) {
                send(callId, SignalEvent.ICE) {
                    setSessionId(sessionId).setTo(to)
                    setIce(Ice.Builder().candidate(candidate.sdp).sdpMid(candidate.sdpMid).sdpMLineIndex(candidate.sdpMLineIndex).build())
                }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: org.webrtc.MediaStream?) {}
            override fun onRemoveStream(stream: org.webrtc.MediaStream?) {}
            override fun onDataChannel(channel: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        })!!
}
