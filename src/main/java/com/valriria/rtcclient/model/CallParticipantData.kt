/*
 * Holds one participant's WebRTC state: its peer connection, the remote tracks it receives and the
 * ICE candidates gathered locally. It turns PeerConnection.Observer callbacks into
 * IRtcEventListener calls. When ICE reaches FAILED, a coroutine starts in a separate IO scope and
 * keeps asking the listener to renegotiate until ICE is CONNECTED or a 30 s budget runs out.
 * CONNECTED, CLOSED and destroy stop that coroutine. destroy clears the listener, cancels the
 * scope and disposes the connection, and only its first call does any work.
 */
package com.valriria.rtcclient.model

import android.util.Log
import com.valriria.call.managers.ConnectionEventManager
import com.valriria.logger.CallLog
import com.valriria.rtcclient.rtclisteners.IRtcEventListener
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * iceValidator accepts every candidate by default. externalListener is a var because destroy sets
 * it to null, which silences every later listener callback.
 */
class CallParticipantData internal constructor(
    val participant: CallParticipant,
    private val iceValidator: (IceCandidate) -> Boolean = { true },
    internal val shouldRecoverByMe: (CallParticipantData) -> Boolean = { false },
    private var externalListener: IRtcEventListener?,
) {
    // Guards peerConnection writes and destroy. The ICE candidate methods marked @Synchronized
    // lock on the instance itself, which is a different monitor, so the two sets of methods do not
    // block each other.
    private val lock = Any()
    // Observer callbacks add and remove entries while destroy clears the list. Because it is a
    // synchronized list, any caller that iterates it must hold the list's own monitor.
    private val remoteTracks = Collections.synchronizedList(mutableListOf<MediaTrack>())
    private val iceCandidateSet = CopyOnWriteArraySet<IceCandidate>()
    @get:Synchronized
    val iceCandidates: MutableSet<IceCandidate> get() = iceCandidateSet
    // SupervisorJob keeps one failed recovery child from cancelling the scope. After destroy
    // cancels the scope, any new launch in it produces a job that is already cancelled.
    private val recoveryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var recoveryJob: Job? = null
    // Makes destroy run its body once and lets getPeerConnection return null without taking the
    // lock.
    private val isDestroying = AtomicBoolean(false)

    // Volatile because the recovery loop and the renegotiation log read this field without holding
    // lock.
    @Volatile
    private var peerConnection: PeerConnection? = null

    val peerConnectionObserver = object : PeerConnection.Observer {
        private val TAG = "PeerConnectionObserver"

        override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
            CallLog.d(TAG, "onSignalingChange, $signalingState participant: $participant")
        }

        override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
            CallLog.d(TAG, "onIceConnectionChange: $iceConnectionState participant: $participant, listener: $externalListener")
            // With no listener (for example after destroy) no state is handled at all, including
            // stopping recovery on CONNECTED.
            externalListener?.let {
                when (iceConnectionState) {
                    PeerConnection.IceConnectionState.CHECKING -> {
                        it.onConnecting(participant)
                    }

                    PeerConnection.IceConnectionState.CONNECTED -> {
                        // Recovery is stopped before the listener hears of the connection, so the
                        // loop cannot ask for another renegotiation after it.
                        stopRecovery()
                        it.onConnected(participant)
                    }

                    PeerConnection.IceConnectionState.COMPLETED -> {}
                    PeerConnection.IceConnectionState.FAILED -> {
                        // The previous recovery job is cancelled first, so repeated FAILED events
                        // never leave two loops running at once.
                        recoveryJob?.cancel()
                        // Restart the recovery attempt in the dedicated recovery scope
                        recoveryJob = recoveryScope.launch(
                            block = CallParticipantDataPeerConnectionObserverOnIceConnectionChangeClosure(this@CallParticipantData, it)
                        )
                    }

                    PeerConnection.IceConnectionState.DISCONNECTED -> {
                        it.onReconnecting(participant)
                    }

                    PeerConnection.IceConnectionState.CLOSED -> {
                        recoveryJob?.cancel()
                        it.onDisconnected(participant)
                    }

                    PeerConnection.IceConnectionState.NEW -> {}
                }
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            CallLog.d(TAG, "onConnectionChange: $newState participant: $participant")
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            CallLog.d(TAG, "onIceConnectionReceivingChange: $receiving, participant: $participant")
        }

        override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
            CallLog.d(TAG, "onIceGatheringChange: $iceGatheringState, participant: $participant")
            // A new gathering round drops earlier candidates, so the set holds only the current
            // round.
            if (iceGatheringState == PeerConnection.IceGatheringState.GATHERING) {
                clearIceCandidates()
            }
        }

        override fun onIceCandidateError(event: IceCandidateErrorEvent?) {
            event ?: return
            CallLog.e(
                TAG,
                "onIceCandidateError: error-> ${event.errorText}, code=> ${event.errorCode}, address-> ${event.address}, url-> ${event.url}, port-> ${event.port}, participant: $participant",
            )
        }

        override fun onIceCandidate(iceCandidate: IceCandidate) {
            // A rejected candidate is neither stored nor forwarded to the listener.
            if (!iceValidator(iceCandidate)) {
                CallLog.w(TAG, "onIceCandidate: ignore sending ice -> $iceCandidate")

                return
            }
            CallLog.d(TAG, "onIceCandidate: $iceCandidate")
            addIceCandidate(iceCandidate)
            externalListener?.onIceCandidate(participant, iceCandidate)
        }

        override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>) {
            Log.d(TAG, "onIceCandidatesRemoved $iceCandidates")

        }

        override fun onAddStream(mediaStream: MediaStream) {
            Log.d(TAG, "onAddStream, participant: $participant")
        }

        override fun onRemoveStream(mediaStream: MediaStream) {
            Log.d(TAG, "onRemoveStream, participant: $participant")
        }

        override fun onRemoveTrack(receiver: RtpReceiver?) {
            // Each track is removed by the equality of a newly built MediaTrack wrapper around the
            // same track. If the cast fails, the method returns at once.
            if (receiver?.track()?.kind() == "video") {
                val track = receiver.track() as? VideoTrack ?: return
                CallLog.d(TAG, "onVideoTrackRemoved, participant: $participant")
                remoteTracks.remove(MediaTrack.Video(track))
                externalListener?.onRemoteVideoTrackRemoved(participant, track)
            }
            if (receiver?.track()?.kind() == "audio") {
                val track = receiver.track() as? AudioTrack ?: return
                CallLog.d(TAG, "onAudioTrackRemoved, participant: $participant")
                remoteTracks.remove(MediaTrack.Audio(track))
                externalListener?.onRemoteAudioTrackRemoved(participant, track)
            }
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            Log.d("SignalingSocket", "onDataChannel: $dataChannel")
        }

        override fun onRenegotiationNeeded() {
            CallLog.d(
                TAG,
                "onRenegotiationNeeded, participant: $participant, haveLocalDescription: ${peerConnection?.localDescription != null}, haveRemoteDescription: ${peerConnection?.remoteDescription != null}",
            )
        }

        override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<out MediaStream>?) {
            // A receiver without a track is ignored, and so is a track whose kind does not match
            // its class.
            val track = rtpReceiver.track() ?: return
            when (track.kind()) {
                "video" -> {
                    val videoTrack = track as? VideoTrack ?: return
                    CallLog.d(TAG, "onVideoTrackAdded, participant: $participant, track: $videoTrack")
                    remoteTracks.add(MediaTrack.Video(videoTrack))
                    externalListener?.onRemoteVideoTrackAdded(participant, videoTrack)
                }

                "audio" -> {
                    val audioTrack = track as? AudioTrack ?: return
                    CallLog.d(TAG, "onAudioTrackAdded, participant: $participant, track: $audioTrack")
                    remoteTracks.add(MediaTrack.Audio(audioTrack))
                    externalListener?.onRemoteAudioTrackAdded(participant, audioTrack)
                }

                else -> {
                    CallLog.w(TAG, "onAddTrack: unknown track kind: ${track.kind()}, participant: $participant")
                }
            }
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            Log.d(TAG, "onTrack")
        }
    }

    @Synchronized
    private fun addIceCandidate(candidate: IceCandidate) {
        iceCandidateSet.add(candidate)
    }

    @Synchronized
    private fun clearIceCandidates() = iceCandidateSet.clear()

    // The order matters: the listener is cleared first, so callbacks fired while disposing reach
    // nobody. Recovery is then cancelled before dispose. Exceptions are printed, not thrown, so
    // callers tearing down several participants are not interrupted.
    fun destroy() {
        synchronized(lock) {
            try {
                // Check and set both happen under lock, so concurrent calls cannot both pass the
                // check.
                if (!isDestroying.get()) {
                    isDestroying.set(true)
                    CallLog.d(
                        TAG,
                        "PeerConnection destroying for participant: $participant, peerConnection: $peerConnection",
                    )
                    externalListener = null
                    stopRecovery()
                    recoveryScope.cancel()
                    peerConnection?.dispose()
                    remoteTracks.clear()
                    peerConnection = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // As an extension on CoroutineScope, isActive follows the launching job, so cancelling the job
    // ends the loop at its next check or delay. The elapsed time is measured from the first pass.
    // A state that is not FAILED, including a null connection, only waits and checks again. If the
    // state stays FAILED, attempts fire at about 0, 4, 8, … 28 s. That gives 8 attempts, after
    // which the loop exits at about 32 s and returns false.
    internal suspend fun CoroutineScope.startRecovery(): Boolean {
        CallLog.d(TAG, "Starting PeerConnection recovery for participant: $participant")
        var recoveryAttempt = 0
        val startTime = System.currentTimeMillis()
        while (isActive && System.currentTimeMillis() - startTime < MAX_RECOVERY_DURATION_MS) {
            if (!ConnectionEventManager.isConnected) {
                CallLog.d(TAG, "Waiting for chat connection before attempting recovery for participant: $participant")
                // Waits up to the whole budget for the chat connection, so the time limit may
                // already be spent when the loop checks it again.
                ConnectionEventManager.awaitToConnectSceytWithTimeout(MAX_RECOVERY_DURATION_MS)
                continue
            }
            if (peerConnection?.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED) {
                CallLog.d(TAG, "Recovery successful for participant: $participant")
                return true
            }
            if (peerConnection?.iceConnectionState() != PeerConnection.IceConnectionState.FAILED) {
                CallLog.d(TAG, "PeerConnection is not in a failed state, skipping recovery for participant: $participant")
                delay(RECOVERY_DELAY_MS)
                continue
            }
            recoveryAttempt++
            CallLog.d(TAG, "Recovery attempt $recoveryAttempt for participant: $participant")
            externalListener?.onRenegotiationNeeded(participant)
            delay(RECOVERY_DELAY_MS)
        }
        CallLog.e(TAG, "PeerConnection recovery failed after $recoveryAttempt attempts for participant: $participant")
        return false
    }

    // Clearing the field lets destroy and later CONNECTED events cancel nothing stale.
    private fun stopRecovery() {
        recoveryJob?.cancel()
        recoveryJob = null
    }

    // Null is accepted and stored, like any other value.
    fun setPeerConnection(peerConnection: PeerConnection?) {
        synchronized(lock) {
            CallLog.d(TAG, "PeerConnection created for participant:$participant, $peerConnection")
            this.peerConnection = peerConnection
        }
    }

    fun getPeerConnection(): PeerConnection? {
        // Returns null as soon as destroy has begun, even before the field is cleared.
        if (isDestroying.get()) return null
        return synchronized(lock) { peerConnection }
    }

    // Returns the live synchronized list, not a snapshot.
    fun getRemoteMediaTracks(): List<MediaTrack> = remoteTracks

    // Equality and hash use only participant, so two instances for the same participant collide in
    // sets and maps.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallParticipantData) return false
        return participant == other.participant
    }

    override fun hashCode(): Int {
        return Objects.hash(participant)
    }

    override fun toString(): String {
        return "CallModel{" +
                "participant='" + participant + '\'' +
                ", peerConnection=" + peerConnection +
                '}'
    }

    companion object {
        private const val TAG = "CallParticipantData"
        /**
         * 4 s between checks, and a 30 s total recovery budget that also bounds each wait for the
         * chat connection.
         */
        private const val RECOVERY_DELAY_MS = 4000L
        internal const val MAX_RECOVERY_DURATION_MS = 30000L
    }
}
