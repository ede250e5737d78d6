package com.valriria.call

import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.isMe
import com.valriria.extensions.participantIdentity
import com.valriria.extensions.toCallParticipant
import com.valriria.extensions.toIdentity
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Participant as SignalParticipant
import com.sceyt.chat.models.signal.Signal
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.Collections

data class Call(
        private val id: String,
        private var _localParticipant: Participant) {

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity = _localParticipant.participantIdentity()
    }

    private var _mediaFlow: MediaFlow = MediaFlow.SFU

    private val participants = Collections.synchronizedList(mutableListOf<Participant>())
    private val oldVideoTracks = mutableListOf<SCTVideoTrack>()

    internal var callConnectionClient: CallConnectionClient? = null

    private fun onScreenShareStopped() {
        scope.launch {
            screenShareMutex.withLock {
                val localParticipant = _localParticipant
                if (!localParticipant.screenSharing) return@withLock

                val firstOldTrack = oldVideoTracks.firstOrNull()
                if (firstOldTrack != null)
                    callConnectionClient?.replaceLocaleVideoTrack(firstOldTrack, false)

                _localParticipant = _localParticipant.copy(
                        videoTracks = oldVideoTracks.toList(),
                        screenSharing = false)

                oldVideoTracks.clear()
                notifyCallEventChange { it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(false)) }
                sendScreenShareStarted(false)
            }
        }
    }

    private fun onParticipantVideoChanged(id: String, clientId: String, isEnabled: Boolean) {
        val participant = updateCallParticipant(id, clientId) { it.copy(isVideoEnabled = isEnabled) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.Video(isEnabled)) }
    }

    private fun onParticipantScreenShareChanged(id: String, clientId: String, isEnabled: Boolean) {
        val participant = updateCallParticipant(id, clientId) { it.copy(screenSharing = isEnabled) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.ScreenShare(isEnabled)) }
    }

    private fun onParticipantMuteChanged(id: String, clientId: String, mute: Boolean) {
        val participant = updateCallParticipant(id, clientId) { it.copy(isMicMuted = mute) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.Mute(mute)) }
    }

    private fun onParticipantHoldChanged(id: String, clientId: String, hold: Boolean) {
        val participant = updateCallParticipant(id, clientId) { it.copy(hold = hold) }
                ?: return
        notifyCallEventChange { it.onParticipantEvent(this, participant, ParticipantEvent.Hold(hold)) }
    }

    private fun onRingingSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        var participant = updateParticipantClientId(identity.id, identity.clientId)
        if (participant != null)
            updateCallParticipantState(participant, ParticipantState.Ringing, true, null)
        else addNewParticipantAndNotifyStateChange(identity, ParticipantState.Ringing, null)
    }

    private fun onDeclineSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        var participant = updateParticipantClientId(identity.id, identity.clientId)
        if (participant != null)
            updateCallParticipantStates(participant, ParticipantState.Declined, ParticipantConnectionState.Idle,
                    signal.metadata["reason"] as String?, true)
        else addNewParticipantAndNotifyStateChange(identity, ParticipantState.Declined, signal.metadata["reason"] as String?)
    }

    private fun addNewParticipantAndNotifyStateChange(identity: ParticipantIdentity, newState: ParticipantState, reason: String?) {
        val newParticipant = Participant(id = identity.id, clientId = identity.clientId)
        val isAdded = addRemoteParticipantToList(newParticipant)
        if (isAdded) {
            notifyCallEventChange { it.onParticipantAdded(this, newParticipant) }
            updateCallParticipantState(newParticipant, newState, true, reason)
        }
    }

    private fun onLeaveSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        val id = identity.id
        val clientId = identity.clientId
        if (id == _localParticipant.id && clientId == _localParticipant.clientId) {
            endCallWithReason(EndCallReason.Left)
            return
        }
        val leftParticipant = updateParticipantClientId(id, clientId) ?: return
        updateCallParticipantStates(leftParticipant, ParticipantState.Left, ParticipantConnectionState.Idle, null, true)
    }

    private fun onNoAnswerSignal(signal: Signal) {
        signal.participants.forEach { participant ->
            val identity = participant.participantIdentity()
            val id = identity.id
            val clientId = identity.clientId

            if (id == _localParticipant.id) {
                endCallWithReason(EndCallReason.NoAnswer)
                return@forEach
            }

            val foundParticipant = tryToFindParticipant(id, clientId) ?: return@forEach
            updateCallParticipantStates(foundParticipant, ParticipantState.NoAnswer, ParticipantConnectionState.Idle, null, true)
        }
    }

    private fun onMediaFlowChangedSignal(signal: Signal) {
        val mediaFlow = signal.mediaFlow
        updateMediaFlowAndNotifyIfNeeded(mediaFlow)
    }

    private fun updateMediaFlowAndNotifyIfNeeded(mediaFlow: MediaFlow): Boolean {
        if (_mediaFlow === mediaFlow) return false
        _mediaFlow = mediaFlow
        notifyCallEventChange { it.onMediaFlowChanged(this, _mediaFlow) }
        return true
    }

    private fun onInviteSignal(signal: Signal) {
        val isInviteToCall = signal.toIdentity().id == _localParticipant.id
        if (isInviteToCall) {
            if (state is CallState.Idle) {
                _localParticipant = withUpdatedStates(_localParticipant, ParticipantState.Idle, ParticipantConnectionState.Idle, null, true)
                // Other clients of the local user that were invited as well
                val carbonUsers = signal.participants?.filter { it.id == _localParticipant.id && it.clientId != _localParticipant.clientId }
                if (!carbonUsers.isNullOrEmpty())
                    handleInvitedParticipant(carbonUsers)
            }
            return
        }
        signal.participants?.let {
            handleInvitedParticipant(it)
        }
    }

    private fun handleInvitedParticipant(invitedParticipants: List<SignalParticipant>) {
        val invitedList = mutableListOf<Participant>()
        invitedParticipants.forEach { participant ->
            var existParticipants: List<Participant>
            synchronized(participants) {
                existParticipants = participants.filter {
                    if (participant.clientId.isEmpty()) it.id == participant.id
                    else (it.id == participant.id && it.clientId == participant.clientId)
                }
            }
            if (existParticipants.isEmpty()) {
                val newParticipant = participant.toCallParticipant()
                if (addRemoteParticipantToList(newParticipant)) {
                    invitedList.add(newParticipant)
                }
            } else {
                existParticipants.filter { it.state != ParticipantState.Joined && it.state != ParticipantState.Ringing }
                        .forEach {
                            updateCallParticipantState(it, participant.state, true, null)
                        }
            }
        }

        if (invitedList.isNotEmpty()) notifyCallEventChange { it.onParticipantAdded(this, invitedList) }
    }

    private fun onJoinSignal(signal: Signal) {
        val identity = signal.fromIdentity()
        val id = identity.id
        val clientId = identity.clientId
        val participant = signal.participants.firstOrNull { it.id == id && it.clientId == clientId } ?: return
        val callParticipant = participant.toCallParticipant()
        if (callParticipant.isMe(currentUserIdentity())) return
        upsertParticipant(callParticipant)
    }

    private fun onClosedSignal(signal: Signal) {
        val reasonStr = signal.metadata["reason"] as String?
        endCallWithReason(EndCallReason.Closed(reasonStr))
    }

    internal fun setLocalParticipantTracks(localAudioTracks: MutableList<SCTAudioTrack>, localVideoTracks: MutableList<SCTVideoTrack>) {
        _localParticipant = _localParticipant.copy(videoTracks = ArrayList(localVideoTracks), audioTracks = ArrayList(localAudioTracks))
    }
}
