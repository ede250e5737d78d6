/*
 * Defines the queued call actions, each with a processing strategy and a fixed priority, and
 * orders them so higher priority sorts first and ties go to the earlier timestamp.
 */
package com.valriria.call

internal sealed class PendingCallEvent(
    val processingStrategy: ProcessingStrategy,
    val priority: Int,
    val timestamp: Long = System.currentTimeMillis()
) : Comparable<PendingCallEvent> {

    override fun compareTo(other: PendingCallEvent): Int {
        // Reversed operands make higher priority sort first: for SwitchMediaFlow (10) against Mute
        // (7), 7.compareTo(10) is negative, so SwitchMediaFlow precedes.
        val priorityComparison = other.priority.compareTo(priority)
        if (priorityComparison != 0) return priorityComparison
        // With equal priorities, the older event comes first.
        return timestamp.compareTo(other.timestamp)
    }

    /**
     * The default callback does nothing, so callers may omit it.
     */
    data class SwitchMediaFlow(val callBack: (Result<Boolean>) -> Unit = {}) :
        PendingCallEvent(ProcessingStrategy.Suspend, 10)

    data class AddParticipant(val ids: List<String>) :
        PendingCallEvent(ProcessingStrategy.Async, 8)

    data class Invite(val id: String) :
        PendingCallEvent(ProcessingStrategy.Async, 8)

    data class Mute(val muted: Boolean) :
        PendingCallEvent(ProcessingStrategy.Async, 7)

    data class Video(val enabled: Boolean) :
        PendingCallEvent(ProcessingStrategy.Async, 7)

    data class ScreenShare(val started: Boolean) :
        PendingCallEvent(ProcessingStrategy.Async, 7)

    data class Hold(val hold: Boolean) :
        PendingCallEvent(ProcessingStrategy.Async, 7)
}
