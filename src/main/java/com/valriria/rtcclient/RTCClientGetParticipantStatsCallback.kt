/*
 * Bridges the WebRTC stats callback to a suspended caller, resuming its continuation with the
 * delivered report wrapped as success.
 */
package com.valriria.rtcclient

import com.valriria.extensions.resumeIfActive
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class RTCClientGetParticipantStatsCallback(
    private val continuation: CancellableContinuation<Result<RTCStatsReport>>
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        continuation.resumeIfActive(Result.success(report))
    }
}
