/*
 * Completes a suspended setRemoteDescription call for one participant. On success, if the
 * connection now holds a remote offer, it sets each audio and video transceiver to
 * send-and-receive and attaches the local participant's first track of that kind, then resumes the
 * continuation with success. On failure it logs and resumes with a failure.
 */
package com.valriria.rtcclient

import com.valriria.extensions.resumeIfActive
import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.CallParticipant
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver

internal class RTCClientAddRemoteSdpObserver(
    private val scope: CoroutineScope,
    private val peerConnection: PeerConnection,
    private val continuation: CancellableContinuation<Result<Unit>>,
    private val client: RTCClient,
    private val participant: CallParticipant
) : SdpObserverCallback() {
    override fun onSetSuccess() {
        if (!scope.isActive) {
            return
        }
        // On a remote offer, attach the first local video/audio track to each matching transceiver
        if (peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            for (transceiver in peerConnection.transceivers) {
                // A missing local track skips only the setTrack call through continue; the
                // direction has already been switched to SEND_RECV.
                if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    // The false argument tells the sender not to take ownership of the local
                    // track, so the track is not disposed along with the sender.
                    transceiver.sender.setTrack(
                        client.localParticipant.videoTracks.firstOrNull()
                            ?.videoTrack ?: continue, false
                    )
                } else if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    transceiver.sender.setTrack(
                        client.localParticipant.audioTracks.firstOrNull()
                            ?.audioTrack ?: continue, false
                    )
                }
            }
        }
        continuation.resumeIfActive(Result.success(Unit))
    }

    override fun onSetFailure(error: String?) {
        CallLog.e(
            "RTCClient",
            "setRemoteDescription failed for participant: $participant, error: $error"
        )
        // A null error falls back to a generic message, so the failure always carries text.
        continuation.resumeIfActive(Result.failure(Exception(error ?: "Failed to set remote description")))
    }
}
