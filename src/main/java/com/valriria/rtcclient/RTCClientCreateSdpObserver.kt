/*
 * The outer observer gets the creation result and the inner anonymous observer gets the
 * setLocalDescription result. The continuation therefore resumes with the description only after
 * it is both created and applied. The operation string only labels the creation-failure log.
 */
package com.valriria.rtcclient

import com.valriria.extensions.resumeIfActive
import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.rtclisteners.RTCSdpObserver
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

// Sets the created offer or answer as the local description, then hands it back; null when either step fails.
internal class RTCClientCreateSdpObserver(
    private val participant: CallParticipant,
    private val peerConnection: PeerConnection,
    private val continuation: CancellableContinuation<SessionDescription?>,
    private val operation: String,
) : RTCSdpObserver() {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        CallLog.d("RTCClient", "setLocalDescription for participant: $participant")
        // The description is not handed back here; the apply step must succeed first.
        peerConnection.setLocalDescription(object : RTCSdpObserver() {
            override fun onSetSuccess() {
                continuation.resumeIfActive(sessionDescription)
            }

            override fun onSetFailure(error: String) {
                CallLog.d("RTCClient", "setLocalDescription failed for participant: $participant, error: $error")
                continuation.resumeIfActive(null)
            }
        }, sessionDescription)
    }

    /**
     * A creation failure skips the apply step and yields null, the same as a failed apply.
     */
    override fun onCreateFailure(error: String) {
        CallLog.d("RTCClient", "$operation failed for participant: $participant, error: $error")
        continuation.resumeIfActive(null)
    }
}
