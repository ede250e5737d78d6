/*
 * A suspending function object that fetches one participant's stats through the client and pairs
 * them with that participant's id and client id. A failed fetch is logged and becomes null rather
 * than an exception.
 */
package com.valriria.rtcclient

import android.util.Log
import com.valriria.rtcclient.model.CallParticipant
import kotlinx.coroutines.CoroutineScope
import org.webrtc.RTCStatsReport

internal class RTCClientGetStatsClosure(
    private val client: RTCClient,
    private val participant: CallParticipant
) : suspend (CoroutineScope) -> Pair<ParticipantIdentity, RTCStatsReport>? {
    /**
     * fold turns the Result into either the tagged pair or null, so nothing is rethrown.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<ParticipantIdentity, RTCStatsReport>? =
        client.getParticipantStats(participant.id, participant.clientId).fold(
            onSuccess = { statsReport ->
                ParticipantIdentity(participant.id, participant.clientId) to statsReport
            },
            onFailure = {
                Log.e(
                    "RTCClient",
                    "Failed to get stats for participant id: ${participant.id}, clientId: ${participant.clientId}: ${it.message}"
                )
                null
            }
        )
}
