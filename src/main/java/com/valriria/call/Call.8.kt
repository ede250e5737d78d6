package com.valriria.call

import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.extensions.participantIdentity
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.rtcclient.rtclisteners.CallEventListener
import com.valriria.rtcclient.rtclisteners.ParticipantListener
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

class Call(
) {

    private var _localParticipant: Participant

    private val id: String

    inner class CallEventListenerImpl : CallEventListener {
        override fun onParticipantDisconnected(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Disconnected)
        }

        override fun onParticipantReconnecting(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Reconnecting)
        }

        override fun onParticipantConnected(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Connected)
        }

        override fun onParticipantConnecting(id: String, clientId: String) {
            updateCallParticipantConnectionState(id, clientId, ParticipantConnectionState.Connecting)
        }
    }

    inner class ParticipantListenerImpl : ParticipantListener {
        override fun onAudioChanged(isEnabled: Boolean) {
            notifyCallEventChange {
                it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Mute(!isEnabled))
            }
            scope.launch(block = CallParticipantListenerImplOnAudioChangedClosure2(this@Call, isEnabled))
        }

        override fun onVideoChanged(isEnabled: Boolean, videoTrack: SCTVideoTrack) {
            notifyCallEventChange {
                it.onParticipantEvent(this@Call, _localParticipant, ParticipantEvent.Video(isEnabled, videoTrack))
            }
            scope.launch(block = CallParticipantListenerImplOnVideoChangedClosure2(this@Call, isEnabled))
        }

        override fun onRemoteVideoTrackAdded(id: String, clientId: String, videoTrack: VideoTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val sctVideoTrack = SCTVideoTrack(videoTrack)
            participant.addVideoTrack(sctVideoTrack)

            notifyCallEventChange {
                it.onRemoteVideoTrackAdded(this@Call, participant, videoTrack)
            }
        }

        override fun onRemoteVideoTrackRemoved(id: String, clientId: String, videoTrack: VideoTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val wasRemoved = participant.removeVideoTrack(videoTrack)
            if (wasRemoved) {
                notifyCallEventChange {
                    it.onRemoteVideoTrackRemoved(this@Call, participant, videoTrack)
                }
            }
        }

        override fun onRemoteAudioTrackAdded(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val sctAudioTrack = SCTAudioTrack(audioTrack)
            participant.addAudioTrack(sctAudioTrack)
            activeSpeakerManager.addParticipant(participant)

            notifyCallEventChange {
                it.onRemoteAudioTrackAdded(this@Call, participant, audioTrack)
            }
        }

        override fun onRemoteAudioTrackRemoved(id: String, clientId: String, audioTrack: AudioTrack) {
            val participant = findParticipant(id, clientId) ?: return
            val wasRemoved = participant.removeAudioTrack(audioTrack)
            if (wasRemoved) {
                activeSpeakerManager.removeParticipant(participant)
                notifyCallEventChange {
                    it.onRemoteAudioTrackRemoved(this@Call, participant, audioTrack)
                }
            }
        }

        override fun onPeerConnectionClosed(id: String, clientId: String) {
            val participant = findParticipant(id, clientId) ?: return

            // Clear all tracks
            participant.clearTracks()

            // Stop active speaker detection
            activeSpeakerManager.removeParticipant(participant)
        }
    }

    companion object {
        internal fun Call.currentUserIdentity(): ParticipantIdentity {
            return _localParticipant.participantIdentity()
        }
    }
}
