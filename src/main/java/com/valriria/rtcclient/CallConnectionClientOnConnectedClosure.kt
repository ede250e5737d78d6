/*
 * Runs as a suspend closure when a participant connects: it reports the participant to the
 * listener and, depending on media flow, announces media-connected.
 */
package com.valriria.rtcclient

import com.valriria.rtcclient.model.CallParticipant
import com.sceyt.chat.models.signal.MediaFlow
import kotlinx.coroutines.CoroutineScope

/**
 * Dispatch participant-connected callback and send media-connected if needed.
 */
internal class CallConnectionClientOnConnectedClosure(
    private val participant: CallParticipant,
    private val client: CallConnectionClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A participant whose id or clientId equals callId is not reported to the listener.
        if (participant.id != client.callId && participant.clientId != client.callId) client.callEventListener?.onParticipantConnected(participant.id, participant.clientId)
        if (client.mediaFlow == MediaFlow.P2P || participant.id == client.callId) client.sendMediaConnected()
    }
}
