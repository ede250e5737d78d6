package com.valriria.call

import android.content.Intent
import android.util.Size
import com.valriria.call.calllisteners.CallEventsListenerImpl
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.CallState
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.extensions.participantIdentity
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.model.ParticipantStatsReport
import com.sceyt.chat.models.signal.MediaFlow
import kotlinx.coroutines.launch
import org.webrtc.RTCStatsReport

class Call(val id: String) {

    private var _state = CallState()

    private var _sessionId: String = ""

    private var _createdBy: String = ""

    private var _metadata: Map<String, String>? = null

    private lateinit var _mediaFlow: MediaFlow

    private var callConnectionClient: CallConnectionClient? = null

    private val participants = mutableListOf<Participant>()

    private var screenShareMediaManager: ScreenShareMediaManager? = null

    fun addParticipants(ids: List<String>) {
        getScope().launch {
            // Only ids that are not already participants of the call are added
            val filteredIds = synchronized(participants) {
                ids.toSet().minus(participants.map { it.id }.toSet()).toList()
            }
            if (filteredIds.isEmpty()) return@launch
            addParticipantsImpl(filteredIds)
        }
    }

    fun startScreenShare(
        mediaProjectionResultIntent: Intent,
        resolution: Size = Size(540, 960),
        fps: Int = 20
    ) {
        screenShareMediaManager = initScreenShareMediaManager()
        screenShareMediaManager?.startScreenShare(mediaProjectionResultIntent, resolution, fps)
    }

    fun stopScreenShare() {
        screenShareMediaManager?.stopScreenShare()
    }

    fun getParticipantStats(
        participant: Participant,
        callBack: (result: Result<RTCStatsReport>) -> Unit
    ) {
        getScope().launch {
            val result = callConnectionClient?.getParticipantStats(participant.id, participant.clientId)
                ?: Result.failure(Exception("Failed to get participant stats"))
            callBack(result)
        }
    }

    fun getStats(callBack: (List<ParticipantStatsReport>) -> Unit) {
        getScope().launch {
            val result = callConnectionClient?.getStats()?.mapNotNull { unknownReport ->
                val (uuid, clientId) = unknownReport.first
                findParticipant(uuid, clientId)?.let { participant ->
                    return@mapNotNull ParticipantStatsReport(participant, unknownReport.second)
                }
                null
            } ?: listOf()
            callBack(result)
        }
    }

    /**
     * Returns the currently active speakers.
     */
    fun getActiveSpeakers(): List<ActiveSpeakerInfo> = activeSpeakerManager.activeSpeakers.value

    /** Audio level of [participant], or null. */
    fun getAudioLevel(participant: Participant): Double? = activeSpeakerManager.getAudioLevel(participant)

    /** Whether [participant] is currently detected as speaking. */
    fun isSpeaking(participant: Participant): Boolean = activeSpeakerManager.isSpeaking(participant)

    /** Whether [participant] is the current dominant speaker. */
    fun isDominantSpeaker(participant: Participant): Boolean = activeSpeakerManager.isDominantSpeaker(participant)

    internal companion object {
        internal fun Call.currentUserIdentity() = participantIdentity(_localParticipant)
    }

    override fun toString(): String {
        return super.toString() + "(id='$id', state=$_state, sessionId=$_sessionId, createdBy=$_createdBy, metadata=$_metadata, mediaFlow=$_mediaFlow)"
    }

    private fun CallState.notifyCallStateChanged(it: CallEventsListenerImpl) = it.onCallStateChanged(this@Call, this)

    private fun Participant.updateParticipantVideo(isEnabled: Boolean) =
        copy(isVideoEnabled = isEnabled)

    private fun Participant.notifyParticipantVideo(isEnabled: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.Video(isEnabled)
    )

    private fun Participant.updateParticipantScreenShare(isEnabled: Boolean) =
        copy(isScreenSharing = isEnabled)

    private fun Participant.notifyParticipantScreenShare(isEnabled: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.ScreenShare(isEnabled)
    )

    private fun Participant.updateParticipantMute(mute: Boolean) =
        copy(isMuted = mute)

    private fun Participant.notifyParticipantMute(mute: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.Mute(mute)
    )

    private fun Participant.updateParticipantHold(hold: Boolean) =
        copy(isOnHold = hold)

    private fun Participant.notifyParticipantHold(hold: Boolean, listener: CallEventsListenerImpl) = listener.onParticipantEvent(
        this@Call, this, ParticipantEvent.Hold(hold)
    )

    private fun Participant.notifyParticipantStateChanged(reason: String, listener: CallEventsListenerImpl) {
        listener.onParticipantStateChanged(this@Call, this, state, reason)
    }

    private fun Participant.notifyNewParticipantAdded(listener: CallEventsListenerImpl) {
        listener.onParticipantsAdded(this@Call, listOf(this))
    }

    private fun notifyCallMediaFlowChanged(listener: CallEventsListenerImpl) {
        listener.onCallMediaFlowChanged(this)
    }

    private fun List<Participant>.notifyInvitedParticipants(listener: CallEventsListenerImpl) {
        listener.onParticipantsAdded(this@Call, this)
    }

    private fun PendingCallEvent.isSwitchMediaFlowEvent() =
        this is PendingCallEvent.SwitchMediaFlow

    private fun PendingCallEvent.isAddParticipantEvent(ids: List<String>) =
        this is PendingCallEvent.AddParticipant && this.ids == ids

    private fun PendingCallEvent.isInviteEventFor(id: String) =
        this is PendingCallEvent.Invite && this.id == id

    private fun PendingCallEvent.isScreenShareEvent() =
        this is PendingCallEvent.ScreenShare

    private fun PendingCallEvent.isVideoEvent() =
        this is PendingCallEvent.Video

    private fun PendingCallEvent.isMuteEvent() =
        this is PendingCallEvent.Mute

    private fun PendingCallEvent.isHoldEvent() =
        this is PendingCallEvent.Hold

    private fun ((PendingCallEvent) -> (Boolean)).matchesCompareEvent(event: PendingCallEvent?) =
        this.invoke(event!!)

}
