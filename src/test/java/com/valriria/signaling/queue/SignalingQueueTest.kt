/*
 * Drives SignalingQueue directly with a connected flag the test toggles and a send function that
 * only records each event. The first test checks ordering: nothing is sent while disconnected, and
 * a JOIN goes first and holds the rest until it is acknowledged. The rest then go by priority and
 * age, and a send lost to a disconnection goes again on the next process without producing a
 * result. The second test shrinks the resend delay and limit to check resends of resendable
 * failures and the immediate reporting of other failures.
 */
package com.valriria.signaling.queue

import com.valriria.JobTestBase
import com.valriria.call.data.SceytCallException
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalingQueueTest : JobTestBase() {
    private var connected = false
    private val sent = CopyOnWriteArrayList<SignalEvent>()
    private val results = CopyOnWriteArrayList<Pair<SignalEvent, Result<Signal>>>()
    /**
     * Dispatchers.Unconfined runs each launched coroutine on the calling thread until its first
     * suspension, so `sent` can be checked right after a call without waiting.
     */
    private val queue = SignalingQueue("q", CoroutineScope(Dispatchers.Unconfined), { connected }) { _, it -> sent.add(it.signal.event) }

    /**
     * Builds a queued signal whose callback records (event, result) and enqueues it. Whether it is
     * sent at once depends on `connected`.
     */
    private fun add(event: SignalEvent) = QueuedSignal(Signal.Builder().setCallId("c").setEvent(event).build()) {
        results.add(event to it)
    }.also { queue.add(it) }

    private fun ack(event: SignalEvent) = Result.success(Signal.Builder().setCallId("c").setEvent(event).build())

    @Test
    fun priorityOrderAndTheJoinHoldingTheQueue() {
        val signals = listOf(SignalEvent.INFO, SignalEvent.ICE, SignalEvent.JOIN, SignalEvent.OFFER, SignalEvent.LEAVE).map { add(it) }
        assertEquals(listOf<SignalEvent>(), sent) // disconnected: all wait
        connected = true
        queue.process()
        // The five were added as INFO, ICE, JOIN, OFFER, LEAVE, yet only the JOIN goes out.
        assertEquals(listOf(SignalEvent.JOIN), sent) // the JOIN first, and it holds the rest back
        assertEquals(listOf(signals[2]), queue.globalBlockingSignals)
        queue.onSendResult(signals[2], ack(SignalEvent.JOIN))
        // Acknowledged: the rest by priority, then by age, with no wait for their acks
        assertEquals(listOf(SignalEvent.JOIN, SignalEvent.ICE, SignalEvent.OFFER, SignalEvent.INFO, SignalEvent.LEAVE), sent)
        // Only the JOIN has a result, because it is the only one given onSendResult. The others
        // were sent and are not waited on.
        assertEquals(listOf(SignalEvent.JOIN), results.map { it.first })
        assertEquals(listOf<QueuedSignal>(), queue.globalBlockingSignals)

        // Lost to a disconnection: it waits again, without a result, and goes out on the next connect
        connected = false
        // A ConnectionError while disconnected puts LEAVE back in the queue without calling its
        // callback.
        queue.onSendResult(signals[4], Result.failure(SceytCallException.ConnectionError(9903, null)))
        connected = true
        queue.process()
        assertEquals(SignalEvent.LEAVE, sent.last())
        // Six sends: the first five plus LEAVE sent again.
        assertEquals(6, sent.size)
        assertEquals(listOf(SignalEvent.JOIN), results.map { it.first })
    }

    @Test
    fun resendsAResendableFailureWhileHolding() {
        // The static settings are saved, lowered and restored in finally, so other tests see the
        // original values.
        val (delay, max) = SignalingQueue.retryDelayMs to SignalingQueue.maxResends
        SignalingQueue.retryDelayMs = 20
        SignalingQueue.maxResends = 2
        try {
            connected = true
            // Connected beforehand, so the JOIN is sent on add and INFO waits behind it.
            val join = add(SignalEvent.JOIN)
            val info = add(SignalEvent.INFO)
            // Timeout and InternalError are both resent here, each after retryDelayMs, so the test
            // waits rather than checking at once.
            queue.onSendResult(join, Result.failure(SceytCallException.Timeout(9902, null)))
            await("first resend") { sent.size == 2 }
            queue.onSendResult(join, Result.failure(SceytCallException.InternalError(5001, null)))
            await("second resend") { sent.size == 3 }
            assertEquals(listOf(SignalEvent.JOIN, SignalEvent.JOIN, SignalEvent.JOIN), sent) // INFO still held
            assertEquals(listOf<Any>(), results)
            // Out of resends: the failure reaches the callback and the queue is released
            val timeout = SceytCallException.Timeout(9902, null)
            // A third failure exceeds maxResends of 2: this failure reaches the callback, the
            // queue is released and INFO is sent straight away.
            queue.onSendResult(join, Result.failure(timeout))
            assertEquals(listOf(SignalEvent.JOIN to Result.failure<Signal>(timeout)), results)
            assertEquals(SignalEvent.INFO, sent.last())
            // Not resendable: straight to the callback
            val notAllowed = SceytCallException.NotAllowed(4003, null)
            // NotAllowed is not resent, so `sent` stays at four: three JOINs and one INFO.
            queue.onSendResult(info, Result.failure(notAllowed))
            assertEquals(SignalEvent.INFO to Result.failure<Signal>(notAllowed), results.last())
            assertTrue(sent.size == 4)
        } finally {
            SignalingQueue.retryDelayMs = delay
            SignalingQueue.maxResends = max
        }
    }
}
