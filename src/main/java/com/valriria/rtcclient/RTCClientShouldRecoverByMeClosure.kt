/*
 * Wraps client.shouldRecoverByMe as a plain function value, passing each participant's data
 * straight through.
 */
package com.valriria.rtcclient

import com.valriria.rtcclient.model.CallParticipantData

internal class RTCClientShouldRecoverByMeClosure(
    private val client: RTCClient
) : (CallParticipantData) -> Boolean {
    override fun invoke(participantData: CallParticipantData): Boolean {
        return client.shouldRecoverByMe(participantData)
    }
}
