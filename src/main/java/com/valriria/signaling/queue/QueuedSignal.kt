package com.valriria.signaling.queue

import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.atomic.AtomicLong

/**
 * A signal waiting in a [SignalingQueue]: higher [priority] is sent first, then the older one.
 */
internal class QueuedSignal(
    val signal: Signal,
    val callback: ((Result<Signal>) -> Unit)?,
) : Comparable<QueuedSignal> {
    val priority: Int = priorityOf(signal.event)
    val timestamp: Long = System.currentTimeMillis()
    private val order = counter.incrementAndGet()

    /** A blocking signal holds back the rest of its queue until it is acknowledged. */
    val isBlocking: Boolean get() = signal.event == SignalEvent.JOIN

    /** How many times it has been sent again; guarded by its queue's lock. */
    internal var resendCount = 0

    override fun compareTo(other: QueuedSignal): Int {
        val priorityComparison = other.priority.compareTo(priority)
        if (priorityComparison != 0) return priorityComparison
        val timeComparison = timestamp.compareTo(other.timestamp)
        if (timeComparison != 0) return timeComparison
        return order.compareTo(other.order)
    }

    companion object {
        private val counter = AtomicLong()

        // JOIN first, then setting up the media with the participants, then the rest
        private fun priorityOf(event: SignalEvent?): Int = when (event) {
            SignalEvent.JOIN -> 2
            SignalEvent.OFFER, SignalEvent.ANSWER, SignalEvent.ICE, SignalEvent.CONNECT -> 1
            else -> 0
        }
    }
}
