/*
 * Sends one local ICE candidate to a peer and returns the send Result; the candidate leaves the
 * shared pending set only on success, so failed candidates remain pending.
 */
package com.valriria.rtcclient

import com.valriria.rtcclient.model.CallParticipant
import com.sceyt.chat.models.signal.Signal
import kotlinx.coroutines.CoroutineScope
import org.webrtc.IceCandidate

/**
 * Sends one local ICE candidate and drops it from the pending set once sent.
 */
internal class CallConnectionClientSendLocalIceCandidatesClosure(
    private val client: CallConnectionClient,
    private val peer: CallParticipant,
    private val candidate: IceCandidate,
    private val awaitingIceCandidates: MutableSet<IceCandidate>,
) : suspend (CoroutineScope) -> Result<Signal> {
    override suspend fun invoke(scope: CoroutineScope): Result<Signal> {
        return client.sendIceMessage(peer, candidate).onSuccess { awaitingIceCandidates.remove(candidate) }
    }
}
