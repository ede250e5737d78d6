package com.valriria.rtcclient

import org.webrtc.IceCandidate

internal class RTCClientFindOrCreateCallParticipantDataDataClosure1x1(
    private val receiver: Any
) : (IceCandidate) -> Boolean {
    override fun invoke(candidate: IceCandidate): Boolean {
        return (receiver as RTCClient).isCandidateAllowed(candidate)
    }
}
