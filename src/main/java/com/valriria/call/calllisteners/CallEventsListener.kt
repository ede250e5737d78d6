package com.valriria.call.calllisteners

import com.valriria.call.Call
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.sceyt.chat.models.signal.ParticipantState
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

/**
 * Sealed, so direct subtypes must be declared in this package and module, and the nested
 * interfaces are the full set of listener kinds. Each is a fun interface, so one lambda can
 * implement it. CallAllEventsListener combines all twelve, so implementing it means overriding
 * every method.
 */
sealed interface CallEventsListener {
    /**
     * Interface for listening to participants added events.
     */
    fun interface ParticipantsAddedListener : CallEventsListener {
        fun onParticipantsAdded(call: Call, participants: List<Participant>)
    }

    /**
     * Interface for listening to participant state change events.
     */
    fun interface ParticipantStateChangeListener : CallEventsListener {
        /**
         * reason is nullable, so implementations must handle a state change that arrives without
         * one.
         */
        fun onParticipantStateChanged(
            call: Call,
            participant: Participant,
            state: ParticipantState,
            reason: String?,
        )
    }

    /**
     * Interface for listening to call state change events.
     */
    fun interface CallStateChangeListener : CallEventsListener {
        fun onCallStateChanged(call: Call, state: CallState)
    }

    /**
     * Interface for listening to remote audio track added events.
     */
    fun interface RemoteAudioTrackAddedListener : CallEventsListener {
        /**
         * Has the same parameters as onRemoteAudioTrackRemoved, so a listener can match an added
         * track to its later removal.
         */
        fun onRemoteAudioTrackAdded(call: Call, participant: Participant, audioTrack: AudioTrack)
    }

    /**
     * Interface for listening to remote video track added events.
     */
    fun interface RemoteVideoTrackAddedListener : CallEventsListener {
        fun onRemoteVideoTrackAdded(call: Call, participant: Participant, videoTrack: VideoTrack)
    }

    /**
     * Interface for listening to remote video track removed events.
     */
    fun interface RemoteVideoTrackRemovedListener : CallEventsListener {
        fun onRemoteVideoTrackRemoved(call: Call, participant: Participant, videoTrack: VideoTrack)
    }

    /**
     * Interface for listening to remote audio track removed events.
     */
    fun interface RemoteAudioTrackRemovedListener : CallEventsListener {
        fun onRemoteAudioTrackRemoved(call: Call, participant: Participant, audioTrack: AudioTrack)
    }

    /**
     * Interface for listening to participant connection state change events.
     */
    fun interface ParticipantConnectionStateChangeListener : CallEventsListener {
        fun onParticipantConnectionStateChanged(
            call: Call,
            participant: Participant,
            state: ParticipantConnectionState
        )
    }

    /**
     * Interface for listening to participant events.
     */
    fun interface ParticipantEventListener : CallEventsListener {
        fun onParticipantEvent(call: Call, participant: Participant, event: ParticipantEvent)
    }

    /**
     * Interface for listening to call media flow change events.
     */
    fun interface CallMediaFlowChangeListener : CallEventsListener {
        /**
         * Only the call is passed; read the new media state from the call itself.
         */
        fun onCallMediaFlowChanged(call: Call)
    }

    /**
     * Interface for listening to active speakers change events.
     */
    fun interface ActiveSpeakersChangeListener : CallEventsListener {
        fun onActiveSpeakersChanged(call: Call, speakers: List<ActiveSpeakerInfo>)
    }

    /**
     * Interface for listening to dominant speaker change events.
     */
    fun interface DominantSpeakerChangeListener : CallEventsListener {
        /**
         * Unlike the list in onActiveSpeakersChanged, speaker is nullable, so implementations must
         * handle null.
         */
        fun onDominantSpeakerChanged(call: Call, speaker: ActiveSpeakerInfo?)
    }

    /**
     * Interface for listening to all call events.
     */
    interface CallAllEventsListener :
        CallStateChangeListener,
        ParticipantsAddedListener,
        ParticipantStateChangeListener,
        ParticipantConnectionStateChangeListener,
        ParticipantEventListener,
        RemoteAudioTrackAddedListener,
        RemoteVideoTrackAddedListener,
        RemoteVideoTrackRemovedListener,
        RemoteAudioTrackRemovedListener,
        CallMediaFlowChangeListener,
        ActiveSpeakersChangeListener,
        DominantSpeakerChangeListener
}
