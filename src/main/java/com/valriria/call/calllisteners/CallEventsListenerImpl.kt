/*
 * Routes call events to one listener slot per event kind. The class implements every callback of
 * CallAllEventsListener, and each callback forwards to the listener stored for that event, or does
 * nothing if that slot is null. setListener fills slots according to the listener's runtime type.
 * The constructor calls it once; later calls add or replace slots but never clear the others. A
 * listener that implements the all-events interface fills every slot, while any other listener
 * fills only one.
 */
package com.valriria.call.calllisteners

import com.valriria.call.Call
import com.valriria.call.calllisteners.CallEventsListener.ActiveSpeakersChangeListener
import com.valriria.call.calllisteners.CallEventsListener.CallAllEventsListener
import com.valriria.call.calllisteners.CallEventsListener.CallMediaFlowChangeListener
import com.valriria.call.calllisteners.CallEventsListener.CallStateChangeListener
import com.valriria.call.calllisteners.CallEventsListener.DominantSpeakerChangeListener
import com.valriria.call.calllisteners.CallEventsListener.ParticipantConnectionStateChangeListener
import com.valriria.call.calllisteners.CallEventsListener.ParticipantEventListener
import com.valriria.call.calllisteners.CallEventsListener.ParticipantStateChangeListener
import com.valriria.call.calllisteners.CallEventsListener.ParticipantsAddedListener
import com.valriria.call.calllisteners.CallEventsListener.RemoteAudioTrackAddedListener
import com.valriria.call.calllisteners.CallEventsListener.RemoteAudioTrackRemovedListener
import com.valriria.call.calllisteners.CallEventsListener.RemoteVideoTrackAddedListener
import com.valriria.call.calllisteners.CallEventsListener.RemoteVideoTrackRemovedListener
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.sceyt.chat.models.signal.ParticipantState
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

/**
 * The listener passed here is handed to setListener in the init block below, so the object is
 * usable as soon as it is built.
 */
class CallEventsListenerImpl(listener: CallEventsListener) : CallAllEventsListener {

    /**
     * Each field below holds the current receiver for exactly one callback. A null field means
     * that event is silently dropped rather than raising an error.
     */
    private var callStateListener: CallStateChangeListener? = null
    private var participantsAddedListener: ParticipantsAddedListener? = null
    private var participantStateChangeListener: ParticipantStateChangeListener? = null
    private var participantConnectionStateListener: ParticipantConnectionStateChangeListener? = null
    private var participantEventListener: ParticipantEventListener? = null
    private var audioTrackAddedListener: RemoteAudioTrackAddedListener? = null
    private var videoTrackAddedListener: RemoteVideoTrackAddedListener? = null
    private var videoTrackRemovedListener: RemoteVideoTrackRemovedListener? = null
    private var audioTrackRemovedListener: RemoteAudioTrackRemovedListener? = null
    private var mediaFlowChangeListener: CallMediaFlowChangeListener? =
        null
    private var activeSpeakersChangeListener: ActiveSpeakersChangeListener? = null
    private var dominantSpeakerChangeListener: DominantSpeakerChangeListener? = null

    /**
     * This block sits after the property initializers, and Kotlin runs them in the order written,
     * so the null defaults are already set before setListener assigns the slots. If this block
     * were placed above the fields, those defaults would overwrite the listener just stored.
     */
    init {
        setListener(listener)
    }

    /**
     * Every override follows the same pattern: a safe call on one slot, passing the arguments
     * through unchanged, so an unset slot turns the event into a no-op.
     */
    override fun onCallStateChanged(call: Call, state: CallState) {
        callStateListener?.onCallStateChanged(call, state)
    }

    override fun onParticipantsAdded(call: Call, participants: List<Participant>) {
        participantsAddedListener?.onParticipantsAdded(call, participants)
    }

    override fun onParticipantStateChanged(
        call: Call,
        participant: Participant,
        state: ParticipantState,
        reason: String?
    ) {
        // The reason may be null and is passed along as received, so the receiver must handle a
        // missing reason.
        participantStateChangeListener?.onParticipantStateChanged(
            call,
            participant,
            state,
            reason
        )
    }

    override fun onParticipantEvent(
        call: Call,
        participant: Participant,
        event: ParticipantEvent
    ) {
        participantEventListener?.onParticipantEvent(call, participant, event)
    }

    override fun onParticipantConnectionStateChanged(
        call: Call,
        participant: Participant,
        state: ParticipantConnectionState
    ) {
        participantConnectionStateListener?.onParticipantConnectionStateChanged(
            call,
            participant,
            state
        )
    }

    override fun onRemoteAudioTrackAdded(call: Call, participant: Participant, audioTrack: AudioTrack) {
        audioTrackAddedListener?.onRemoteAudioTrackAdded(call, participant, audioTrack)
    }

    override fun onRemoteVideoTrackAdded(call: Call, participant: Participant, videoTrack: VideoTrack) {
        videoTrackAddedListener?.onRemoteVideoTrackAdded(call, participant, videoTrack)
    }

    override fun onRemoteVideoTrackRemoved(call: Call, participant: Participant, videoTrack: VideoTrack) {
        videoTrackRemovedListener?.onRemoteVideoTrackRemoved(call, participant, videoTrack)
    }

    override fun onRemoteAudioTrackRemoved(call: Call, participant: Participant, audioTrack: AudioTrack) {
        audioTrackRemovedListener?.onRemoteAudioTrackRemoved(call, participant, audioTrack)
    }

    /**
     * This event carries only the call itself, so a receiver that needs details must read them
     * from that call.
     */
    override fun onCallMediaFlowChanged(call: Call) {
        mediaFlowChangeListener?.onCallMediaFlowChanged(call)
    }

    override fun onActiveSpeakersChanged(call: Call, speakers: List<ActiveSpeakerInfo>) {
        activeSpeakersChangeListener?.onActiveSpeakersChanged(call, speakers)
    }

    /**
     * A null speaker is forwarded rather than filtered out, so the receiver sees the case with no
     * dominant speaker too.
     */
    override fun onDominantSpeakerChanged(call: Call, speaker: ActiveSpeakerInfo?) {
        dominantSpeakerChangeListener?.onDominantSpeakerChanged(call, speaker)
    }

    /**
     * Kotlin's when runs only the first branch whose type check matches. For example, an object
     * that implements both CallStateChangeListener and ParticipantsAddedListener, but not the
     * all-events interface, fills only callStateListener, because that branch comes first. Such an
     * object must be passed once per interface, and the order of branches below decides which slot
     * a single call fills.
     */
    fun setListener(listener: CallEventsListener) {
        // There is no else branch, so a listener matching none of these types changes nothing.
        when (listener) {
            is CallAllEventsListener -> {
                // These assignments compile only because CallAllEventsListener is a subtype of
                // each per-event interface. The same object then replaces all twelve slots,
                // overriding any per-event listeners registered earlier.
                callStateListener =
                    listener
                participantsAddedListener =
                    listener
                participantStateChangeListener =
                    listener
                participantConnectionStateListener =
                    listener
                participantEventListener =
                    listener
                audioTrackAddedListener =
                    listener
                videoTrackAddedListener =
                    listener
                videoTrackRemovedListener =
                    listener
                audioTrackRemovedListener =
                    listener
                mediaFlowChangeListener =
                    listener
                activeSpeakersChangeListener =
                    listener
                dominantSpeakerChangeListener =
                    listener
            }
            is CallStateChangeListener -> {
                // Each remaining branch replaces a single slot and leaves the other slots as they
                // were, so earlier registrations stay active.
                callStateListener =
                    listener
            }
            is ParticipantsAddedListener -> {
                participantsAddedListener =
                    listener
            }
            is ParticipantStateChangeListener -> {
                participantStateChangeListener =
                    listener
            }
            is ParticipantConnectionStateChangeListener -> {
                participantConnectionStateListener =
                    listener
            }
            is ParticipantEventListener -> {
                participantEventListener =
                    listener
            }
            is RemoteAudioTrackAddedListener -> {
                audioTrackAddedListener =
                    listener
            }
            is RemoteVideoTrackAddedListener -> {
                videoTrackAddedListener =
                    listener
            }
            is RemoteVideoTrackRemovedListener -> {
                videoTrackRemovedListener =
                    listener
            }
            is RemoteAudioTrackRemovedListener -> {
                audioTrackRemovedListener =
                    listener
            }
            is CallMediaFlowChangeListener -> {
                mediaFlowChangeListener =
                    listener
            }
            is ActiveSpeakersChangeListener -> {
                activeSpeakersChangeListener =
                    listener
            }
            is DominantSpeakerChangeListener -> {
                dominantSpeakerChangeListener =
                    listener
            }
        }
    }
}
