package com.valriria.rtcclient

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class RTCClientGetParticipantStatsCallback(
    private val continuation: CancellableContinuation<Result<RTCStatsReport>>
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        if (continuation.isActive) {
            continuation.resume(Result.success(report))
        }
    }
}
