package com.valriria.rtcclient

import com.valriria.rtcclient.model.CallParticipantData

internal class RTCClientFindOrCreateCallParticipantDataDataClosure1x2(
    private val receiver: Any
) : (CallParticipantData) -> Boolean {
    override fun invoke(participantData: CallParticipantData): Boolean {
        return (receiver as RTCClient).shouldRecoverByMe(participantData)
    }
}
