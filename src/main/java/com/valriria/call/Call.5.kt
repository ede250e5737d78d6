package com.valriria.call

import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.statemachines.ParticipantStateMachine
import com.valriria.extensions.isMe
import com.valriria.extensions.participantIdentity
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.ParticipantState
import java.util.Collections

class Call {
    internal var callConnectionClient: CallConnectionClient? = null
    private var _sessionId: String = ""

    private var _localParticipant = buildLocalParticipant()
    private val participants = Collections.synchronizedList(mutableListOf<Participant>())

    private suspend fun inviteParticipantImpl(participantId: String) {
        sendEventOrAddToPending(
            doIfSessionCreated = {
                callConnectionClient?.sendInvite(listOf(participantId))?.onSuccess { ids ->
                    handleInvitedParticipant(ids)
                }
            },
            addToPending = { PendingCallEvent.Invite(participantId) },
            removeOldPredicate = { it is PendingCallEvent.Invite && it.participantId == participantId }
        )
    }

    private suspend fun sendScreenShareStarted(started: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendScreenShareStartedClosure2(started),
            addToPending = { PendingCallEvent.ScreenShare(started) },
            removeOldPredicate = { it is PendingCallEvent.ScreenShare }
        )
    }

    internal suspend fun sendVideoEnabledSignal(enabled: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendVideoEnabledSignalClosure2(enabled),
            addToPending = { PendingCallEvent.Video(enabled) },
            removeOldPredicate = { it is PendingCallEvent.Video }
        )
    }

    internal suspend fun sendMuteSignal(muted: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendMuteSignalClosure2(muted),
            addToPending = { PendingCallEvent.Mute(muted) },
            removeOldPredicate = { it is PendingCallEvent.Mute }
        )
    }


    private suspend fun sendHoldSignal(hold: Boolean) {
        sendEventOrAddToPending(
            doIfSessionCreated = CallSendHoldSignalClosure2(hold),
            addToPending = { PendingCallEvent.Hold(hold) },
            removeOldPredicate = { it is PendingCallEvent.Hold }
        )
    }

    // Sends right away once a session exists; until then the event is queued,
    // replacing older pending events matched by removeOldPredicate.
    private suspend fun sendEventOrAddToPending(
        doIfSessionCreated: suspend (CallConnectionClient) -> Unit,
        addToPending: () -> PendingCallEvent,
        removeOldPredicate: (PendingCallEvent) -> Boolean
    ) {
        if (_sessionId.isNotBlank()) {
            callConnectionClient?.let { client ->
                doIfSessionCreated(client)
            }
        } else {
            synchronized(pendingEvents) {
                val pendingEvent = addToPending()
                pendingEvents.removeAll { removeOldPredicate(it) }
                pendingEvents.add(pendingEvent)
                CallLog.d("Call", "Event added to pending: $pendingEvent")
            }
        }
    }

    private fun Participant.updateCallParticipantState(state: ParticipantState, notifyIfUpdated: Boolean, reason: String? = null): Participant? {
        return updateCallParticipant(id, clientId) { withUpdatedState(state, reason, notifyIfUpdated) }
    }

    private fun Participant.forceUpdateCallParticipantState(state: ParticipantState, notifyIfUpdated: Boolean, reason: String? = null): Participant? {
        return updateCallParticipant(id, clientId) { withUpdatedState(state, reason, notifyIfUpdated) }
    }

    private fun Participant.updateCallParticipantConnectionState(state: ParticipantConnectionState, notifyIfUpdated: Boolean): Participant? {
        return updateCallParticipant(id, clientId) {
            withUpdatedConnectionState(state, notifyIfUpdated)
        }
    }

    private fun updateCallParticipantConnectionState(id: String, clientId: String, state: ParticipantConnectionState, notifyIfUpdated: Boolean = true): Participant? {
        return updateCallParticipant(id, clientId) { withUpdatedConnectionState(state, notifyIfUpdated) }
    }

    private fun Participant.updateCallParticipantStates(state: ParticipantState, connectionState: ParticipantConnectionState,
                                                        reason: String? = null, notifyIfUpdated: Boolean = true): Participant? {
        return updateCallParticipant(id, clientId) {
            withUpdatedStates(state, connectionState, reason, notifyIfUpdated)
        }
    }

    private fun Participant.withUpdatedStates(newState: ParticipantState, newConnectionState: ParticipantConnectionState,
                                              reason: String? = null, notifyIfUpdated: Boolean = true): Participant {
        return withUpdatedState(newState, reason, notifyIfUpdated).withUpdatedConnectionState(newConnectionState)
    }

    private fun Participant.withUpdatedState(newState: ParticipantState, reason: String? = null, notifyIfUpdated: Boolean = true): Participant {
        return ParticipantStateMachine.validateStateTransition(this, newState) { participant ->
            if (notifyIfUpdated) {
                notifyCallEventChange { onParticipantStateChanged(this@Call, participant, reason) }
            }
        }
    }

    private fun Participant.withUpdatedConnectionState(newState: ParticipantConnectionState,
                                                      notifyIfUpdated: Boolean = true): Participant {
        return ParticipantStateMachine.validateConnectionStateTransition(this, newState) { participant ->
            if (notifyIfUpdated) {
                notifyCallEventChange { onParticipantConnectionStateChanged(this@Call, participant) }
            }
        }
    }

    private fun updateCallParticipant(id: String, clientId: String, update: Participant.() -> Participant): Participant? {
        synchronized(participants) {
            val index = participants.indexOfFirst { it.id == id && it.clientId == clientId }
            if (index >= 0) {
                val p = participants[index]
                val updatedParticipant = p.update()
                participants[index] = updatedParticipant
                activeSpeakerManager.updateParticipant(updatedParticipant)
                return updatedParticipant
            }
            return null
        }
    }

    private fun upsertParticipant(participant: Participant) {
        val existParticipant = tryToFindParticipant(participant.id, participant.clientId)
        if (existParticipant == null) {
            if (addRemoteParticipantToList(participant)) {
                notifyCallEventChange { onParticipantAdded(this@Call, participant) }
            }
        } else if (participant.clientId.isNotEmpty()) {
            updateCallParticipantAndNotifyUpdates(participant)
        }
    }

    private fun updateCallParticipantAndNotifyUpdates(participant: Participant) {
        val (id, clientId) = participant.participantIdentity()
        val callParticipant = updateParticipantClientId(id, clientId)
        if (callParticipant != null) {
            participant.forceUpdateCallParticipantState(participant.state, notifyIfUpdated = true)

            if (callParticipant.muted != participant.muted) onParticipantMuteChanged(id, clientId, participant.muted)
            if (callParticipant.onHold != participant.onHold) onParticipantHoldChanged(id, clientId, participant.onHold)
            if (callParticipant.videoEnabled != participant.videoEnabled) onParticipantVideoChanged(id, clientId, participant.videoEnabled)
            if (callParticipant.screenSharing != participant.screenSharing) onParticipantScreenShareChanged(id, clientId, participant.screenSharing)
        }
    }

    private fun updateParticipantClientId(id: String, clientId: String): Participant? {
        if (clientId.isEmpty()) return null
        synchronized(participants) {
            val participant = participants.firstOrNull { it.id == id && it.clientId == clientId }
            if (participant != null) {
                return participant
            }
            val index = participants.indexOfFirst { it.id == id && it.clientId.isEmpty() }
            if (index != -1) {
                val p = participants[index].copy(clientId = clientId)
                participants[index] = p
                return p
            }
            return null
        }
    }

    private fun addRemoteParticipantToList(participant: Participant): Boolean {
        synchronized(participants) {
            return participant.takeIf { !it.isMe(currentUserIdentity()) }?.let {
                participants.add(it)
            } ?: false
        }
    }

    private fun addParticipantsToList(participants: List<Participant>): Boolean {
        synchronized(participants) {
            return this.participants.addAll(participants)
        }
    }

    private fun findParticipant(id: String, clientId: String): Participant? {
        synchronized(participants) {
            return (participants + _localParticipant).firstOrNull { it.id == id && it.clientId == clientId }
        }
    }

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity = _localParticipant.participantIdentity()
    }
}
