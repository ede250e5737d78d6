package com.valriria.rtcclient

import com.valriria.extensions.fromIdentity
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Routes an incoming signal to the proper CallConnectionClient handler.
 */
internal class CallConnectionClientOnSignalClosure(
    private val signal: Signal,
    private val client: CallConnectionClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Events without a branch here fall to else and are dropped.
        when (signal.event) {
            SignalEvent.JOIN -> {
                // Joins are ignored while there is no session.
                if (client.sessionId.isBlank()) return
                // When a participant joins and we are in P2P mode, initiate an offer.
                if (signal.mediaFlow == MediaFlow.P2P) client.sendP2POffer(signal.fromIdentity())
            }
            SignalEvent.OFFER -> {
                // Received an SDP offer from a remote participant, respond with an answer.
                client.sendAnswer(signal)
            }
            SignalEvent.ANSWER -> {
                // Received an SDP answer, add it as the remote description.
                client.addRemoteSdp(signal)
            }
            SignalEvent.ICE -> {
                // Received an ICE candidate from a remote participant.
                client.addIceCandidate(signal)
            }
            SignalEvent.LEAVE -> {
                // A remote participant left the call.
                client.receiveLeave(signal)
            }
            // The flow is read from the local call here, whereas JOIN checks the flow carried by
            // the signal.
            SignalEvent.MEDIA_CONNECTED -> {
                // In SFU mode, send a connect message to the signal's sender.
                if (client.call.mediaFlow == MediaFlow.SFU) client.sendConnectMessage(signal.fromIdentity())
            }
            SignalEvent.SWITCH_MEDIA_FLOW -> {
                // Handle a switch of the media flow during the call.
                client.handleSwitchCall()
            }
            else -> Unit
        }
    }
}
