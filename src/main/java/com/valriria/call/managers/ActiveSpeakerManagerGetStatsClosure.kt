/*
 * Adapts a callback that receives participant stats reports into a coroutine result by handing the
 * list to the waiting continuation through resumeIfActive.
 */
package com.valriria.call.managers

import com.valriria.extensions.resumeIfActive
import com.valriria.rtcclient.model.ParticipantStatsReport
import kotlinx.coroutines.CancellableContinuation

internal class ActiveSpeakerManagerGetStatsClosure(
    private val continuation: CancellableContinuation<List<ParticipantStatsReport>>,
) : (List<ParticipantStatsReport>) -> Unit {
    override fun invoke(reports: List<ParticipantStatsReport>) {
        continuation.resumeIfActive(reports)
    }
}
