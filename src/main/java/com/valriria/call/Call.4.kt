package com.valriria.call

import com.valriria.call.data.CallState
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.extensions.isMe
import com.valriria.extensions.participantIdentity
import com.valriria.extensions.toCallParticipant
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import com.sceyt.chat.models.signal.Participant as SignalParticipant

class Call {

    private var _sessionId: String

    private var _mediaFlow: MediaFlow

    private var _metadata: Map<String, String>? = null

    private var _createdBy: String

    private var _localParticipant: Participant

    val id: String

    internal var callConnectionClient: CallConnectionClient? = null
    private var screenShareMediaManager: ScreenShareMediaManager? = null
    private val participants = mutableListOf<Participant>()

    private var _state: CallState

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity {
            return _localParticipant.participantIdentity()
        }
    }

    internal fun updateCallOnSync(call: CallData) {
        scope.launch {
            _sessionId = call.sessionId
            _metadata = call.metadata
            _createdBy = call.createdBy
            val updatedMediaFlow = call.mediaFlow
            val isMediaFlowUpdated = updateMediaFlowAndNotifyIfNeeded(updatedMediaFlow)

            if (isMediaFlowUpdated && _mediaFlow == MediaFlow.SFU) {
                callConnectionClient?.handleSwitchCall()
            }

            CallLog.d("CallSync", "updateCallOnSync: ${call.participants?.map { it.toString() }}, callId: $id")

            val newParticipantsSignals = mutableListOf<SignalParticipant>()
            val existingParticipantsSignals = mutableListOf<SignalParticipant>()

            call.participants?.forEach { signalParticipant ->
                val participant = signalParticipant.toCallParticipant()

                val isMe = participant.isMe(currentUserIdentity())
                if (isMe) {
                    // Control when left
                    if (participant.state == ParticipantState.Left) {
                        endCallWithReason(EndCallReason.Left)
                        return@launch
                    }
                    return@forEach
                }

                val id = signalParticipant.id
                val clientId = signalParticipant.clientId
                val findParticipant = tryToFindParticipant(id, clientId)
                if (findParticipant == null) {
                    newParticipantsSignals.add(signalParticipant)
                    return@forEach
                }

                if (signalParticipant.clientId.isNotEmpty()) {

                    updateCallParticipantAndNotifyUpdates(participant)

                    // Reestablish connection if not connected or the media flow changed
                    if (signalParticipant.state == ParticipantState.Joined
                        && (isMediaFlowUpdated
                                || (findParticipant.connectionState !in arrayOf(
                            ParticipantConnectionState.Connected,
                            ParticipantConnectionState.Connecting,
                            ParticipantConnectionState.Reconnecting
                        )))
                    ) {
                        existingParticipantsSignals.add(signalParticipant)
                    }
                }
            }

            if (newParticipantsSignals.isNotEmpty()) {
                val newParticipants = newParticipantsSignals.map { it.toCallParticipant() }
                addParticipantsToList(newParticipants)
                notifyCallEventChange {
                    onParticipantsAdded(this@Call, newParticipants)
                }
            }

            if (state == CallState.Connected) {
                (newParticipantsSignals + existingParticipantsSignals).takeIf { it.isNotEmpty() }
                    ?.let { callConnectionClient?.connectToParticipantsOnSync(newParticipantsSignals + existingParticipantsSignals) }
            }
        }
    }

    // After this call should clear all resources
    internal fun endCallWithReason(reason: EndCallReason) {
        clearCallSources()

        releaseParticipantsStates(reason)

        if (_state !is CallState.Closed) {
            set_state(reason.state)
        }

        val params = listOf(
            "endCallWithReason: $reason",
            ", callId: $id",
            ", state: $_state"
        ).joinToString("")
        CallLog.d("Call", params)
    }

    private fun clearCallSources() {
        scope.coroutineContext.cancelChildren()
        activeSpeakerManager.stop()

        callConnectionClient?.destroy()
        callConnectionClient = null

        screenShareMediaManager?.stopScreenShare()

        transport.clearCallSignals(id)

        _localParticipant.clearTracks()
    }

    private suspend fun setVideoEnabledImpl(enable: Boolean) {
        if (enable == _localParticipant.videoEnabled) return

        _localParticipant = _localParticipant.copy(videoEnabled = enable)
        callConnectionClient?.videoEnable(enable)
    }

    private suspend fun switchToSfuImpl(callBack: (Result<Boolean>) -> Unit) {
        sendEventOrAddToPending(
            {
                val result = callConnectionClient?.switchCallType()
                if (result?.isSuccess == true) {
                    updateMediaFlowAndNotifyIfNeeded(MediaFlow.SFU)
                }
                callBack(result ?: Result.failure(Exception("Failed to switch to SFU")))
            },
            {
                PendingCallEvent.SwitchMediaFlow(callBack)
            },
            {
                it is PendingCallEvent.SwitchMediaFlow
            }
        )
    }

    private suspend fun addParticipantsImpl(invitees: List<String>) {
        sendEventOrAddToPending(
            {
                val result = callConnectionClient?.sendInvite(invitees)
                result
                    ?.onSuccess {
                        val callParticipants = it.map { inviteParamsItem -> inviteParamsItem.toCallParticipant() }
                        addParticipantsToList(callParticipants)
                        notifyCallEventChange {
                            onParticipantsAdded(this@Call, callParticipants)
                        }
                    }
                    ?.onFailure { exception ->
                        CallLog.e("Call", "Failed to invite participants: ${exception.message}")
                    }
            },
            {
                PendingCallEvent.AddParticipant(invitees)
            },
            {
                it is PendingCallEvent.AddParticipant && it.onAdd == invitees
            }
        )
    }
}
