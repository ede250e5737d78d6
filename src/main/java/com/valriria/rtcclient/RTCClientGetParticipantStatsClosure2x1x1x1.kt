package com.valriria.rtcclient

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class RTCClientGetParticipantStatsClosure2x1x1x1(
    private val continuation: CancellableContinuation<Result<RTCStatsReport>>
) : RTCStatsCollectorCallback {
    @Override
    override fun onStatsDelivered(report: RTCStatsReport) {
        if (continuation.isActive) {
            continuation.resume(Result.success(report))
        }
    }
}
