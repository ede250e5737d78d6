/*
 * Sends connect messages only to participants not already tracked, one async coroutine per
 * participant in the given scope, and suspends until all finish. Each new identity is added to
 * client.participants before its connect message goes out.
 */
package com.valriria.rtcclient

import com.valriria.extensions.isMe
import com.valriria.extensions.participantIdentity
import com.valriria.rtcclient.model.CallParticipant
import com.sceyt.chat.models.signal.Participant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Sends connect messages to the given participants.
 */
internal class CallConnectionClientSendConnectToParticipantsClosure(
    private val participants: List<Participant>,
    private val client: CallConnectionClient,
) : suspend (CoroutineScope) -> Unit {
    /**
     * awaitAll fails as soon as any of the async blocks throws.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Send connect messages to all participants in parallel, excluding self and already known participants.
        participants.map { participant ->
            scope.async {
                val identity = participant.participantIdentity()
                val callParticipant = client.participants.findParticipant(identity)
                val isMe = participant.isMe(client.call.localParticipant.participantIdentity())
                // The local participant is recognized through isMe against its own
                // participantIdentity, so it is never added or messaged.
                if (callParticipant == null && !isMe) {
                    val newParticipant = CallParticipant(identity)
                    client.participants.addParticipant(newParticipant)
                    client.sendConnectMessage(identity)
                }
            }
        }.awaitAll()
    }
}
