package com.valriria.call

import com.valriria.CallClient
import com.valriria.call.data.EndCallReason
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.call.validators.ReceiveSignalValidator
import com.valriria.extensions.fromIdentity
import com.valriria.extensions.participantIdentity
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.Collections
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.webrtc.PeerConnection

@Suppress("MemberVisibilityCanBePrivate", "unused")
class Call {
    companion object {
        internal fun Call.currentUserIdentity() = participantIdentity(_localParticipant)
    }

    private var _localParticipant: Participant

    val id: String
    var callConnectionClient: CallConnectionClient? = null
        private set
    private val participants = Collections.synchronizedList(mutableListOf<Participant>())
    private val oldVideoTracks = mutableListOf<SCTVideoTrack>()

    private fun sendPendingEvents() = scope.launch {
        suspend fun processEvent(event: PendingCallEvent) = when (event) {
            is PendingCallEvent.AddParticipant -> addParticipantsImpl(event.ids)
            is PendingCallEvent.Invite -> inviteParticipantImpl(event.id)
            is PendingCallEvent.Mute -> sendMuteSignal(event.muted)
            is PendingCallEvent.ScreenShare -> sendScreenShareStarted(event.started)
            is PendingCallEvent.SwitchMediaFlow -> switchToSfuImpl(event.callBack)
            is PendingCallEvent.Video -> sendVideoEnabledSignal(event.enabled)
            is PendingCallEvent.Hold -> sendHoldSignal(event.hold)
        }

        while (true) {
            val event = pendingEvents.poll() ?: break
            when (event.processingStrategy) {
                ProcessingStrategy.Suspend -> processEvent(event)
                ProcessingStrategy.Async -> scope.launch(block = CallSendPendingEventsClosure1x1(event, this@Call))
            }
        }
    }

    internal fun leave() {
        val cancelledCallBeforeStart = callConnectionClient?.cancelJoinIfPossible() ?: false
        if (cancelledCallBeforeStart)
            endCallWithReason(EndCallReason.Closed())
        else {
            scope.launch(NonCancellable) {
                val leaveSignal = CallConnectionClient.makeSignal(this@Call) { setEvent(SignalEvent.LEAVE) }
                transport.sendSignal(leaveSignal, "client_queue", null)
            }
            // End call locally immediately, server will be updated via signal
            endCallWithReason(EndCallReason.Left)
        }
    }

    internal fun onSignalReceived(signal: Signal) {
        // Validate if signal should be handled in current state
        if (!ReceiveSignalValidator.canHandleSignal(signal, this)) {
            CallLog.w("Call", "Cannot handle signal ${signal.event} in current call state")
            return
        }
        val (id, clientId) = signal.fromIdentity()
        when (signal.event ?: return) {
            SignalEvent.INVITE -> onInviteSignal(signal)
            SignalEvent.JOIN -> onJoinSignal(signal)
            SignalEvent.RINGING -> onRingingSignal(signal)
            SignalEvent.NO_ANSWER -> onNoAnswerSignal(signal)
            SignalEvent.DECLINE -> onDeclineSignal(signal)
            SignalEvent.LEAVE -> onLeaveSignal(signal)
            SignalEvent.MUTE -> onParticipantMuteChanged(id, clientId, true)
            SignalEvent.UNMUTE -> onParticipantMuteChanged(id, clientId, false)
            SignalEvent.HOLD -> onParticipantHoldChanged(id, clientId, true)
            SignalEvent.UNHOLD -> onParticipantHoldChanged(id, clientId, false)
            SignalEvent.VIDEO_ON -> onParticipantVideoChanged(id, clientId, true)
            SignalEvent.VIDEO_OFF -> onParticipantVideoChanged(id, clientId, false)
            SignalEvent.SCREEN_SHARE_ON -> onParticipantScreenShareChanged(id, clientId, true)
            SignalEvent.SCREEN_SHARE_OFF -> onParticipantScreenShareChanged(id, clientId, false)
            SignalEvent.SWITCH_MEDIA_FLOW -> onMediaFlowChangedSignal(signal)
            SignalEvent.CLOSE -> onClosedSignal(signal)
            else -> {}
        }

        callConnectionClient?.onSignal(signal)
    }

    internal fun needSendMediaConnected(): Boolean = when (mediaFlow) {
        MediaFlow.P2P -> synchronized(participants) {
            participants.any { it.connectionState == ParticipantConnectionState.Connected }
        }

        MediaFlow.SFU -> callConnectionClient?.getParticipantPeerConnectionState(
            ParticipantIdentity(id)) == PeerConnection.PeerConnectionState.CONNECTED
    }

    private fun releaseParticipantsStates(reason: EndCallReason) {
        _localParticipant = _localParticipant.copy(isMuted = false, isOnHold = false, isVideoEnabled = false,
            isScreenSharing = false).withUpdatedStates(reason.localParticipantState,
            ParticipantConnectionState.Idle, notify = reason !is EndCallReason.Closed)
        synchronized(participants) {
            for (participant in participants) {
                if (reason is EndCallReason.Closed)
                    participant.updateCallParticipantStates(ParticipantState.Idle, ParticipantConnectionState.Idle, notify = false)
                else
                    participant.updateCallParticipantConnectionState(ParticipantConnectionState.Idle, true)
            }
        }
    }

    private fun initScreenShareMediaManager(): ScreenShareMediaManager? {
        val app = CallClient.instance?.application ?: return null
        return ScreenShareMediaManager(app, object : ScreenShareMediaManager.OnScreenShareListener {
            override fun onScreenShareStarted(track: SCTVideoTrack) = this@Call.onScreenShareStarted(track)
            override fun onScreenShareStopped() = this@Call.onScreenShareStopped()
        })
    }

    private fun onScreenShareStarted(track: SCTVideoTrack) {
        scope.launch {
            screenShareMutex.withLock {
                setVideoEnabledImpl(false)
                callConnectionClient?.replaceLocaleVideoTrack(track, true)
                oldVideoTracks.addAll(_localParticipant.videoTracks)
                _localParticipant = _localParticipant.copy(isScreenSharing = true, videoTracks = listOf(track))
                notifyCallEventChange {
                    onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.ScreenShare(true))
                }
                sendScreenShareStarted(true)
            }
        }
    }
}
