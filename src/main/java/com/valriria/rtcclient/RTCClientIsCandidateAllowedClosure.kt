/*
 * Adapts the client's candidate check into a plain function value that judges each ICE candidate.
 */
package com.valriria.rtcclient

import org.webrtc.IceCandidate

internal class RTCClientIsCandidateAllowedClosure(
    private val client: RTCClient
) : (IceCandidate) -> Boolean {
    override fun invoke(candidate: IceCandidate): Boolean {
        return client.isCandidateAllowed(candidate)
    }
}
