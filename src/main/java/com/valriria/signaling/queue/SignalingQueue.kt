package com.valriria.signaling.queue

import com.valriria.call.data.SceytCallException
import com.valriria.logger.CallLog
import com.sceyt.chat.models.signal.Signal
import java.util.PriorityQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The signals of one call (or of the client), sent one by one in priority order while connected.
 * A blocking signal (JOIN) holds back the rest of the queue from being sent until it is acknowledged.
 */
internal class SignalingQueue(
    val id: String,
    private val scope: CoroutineScope,
    private val isConnected: () -> Boolean,
    private val send: (SignalingQueue, QueuedSignal) -> Unit,
) {
    private val lock = Any()
    private val mutex = Mutex()
    private val waiting = PriorityQueue<QueuedSignal>()

    // Each signal from being queued until its final result: waiting, sent, or waiting to be sent again
    private val active = LinkedHashSet<QueuedSignal>()

    // The blocking signal that was sent and has no final result yet
    private var holder: QueuedSignal? = null

    /** The blocking signals (JOIN) queued and not acknowledged yet. */
    val globalBlockingSignals: List<QueuedSignal>
        get() = synchronized(lock) { active.filter { it.isBlocking } }

    fun add(queuedSignal: QueuedSignal) {
        synchronized(lock) {
            waiting.add(queuedSignal)
            active.add(queuedSignal)
        }
        process()
    }

    /** Sends whatever may be sent now; called again when the chat client connects. */
    fun process() {
        scope.launch {
            mutex.withLock { sendReady() }
        }
    }

    private fun sendReady() {
        while (isConnected()) {
            val next = synchronized(lock) {
                if (holder != null) return
                waiting.poll()?.also { if (it.isBlocking) holder = it } ?: return
            }
            send(this, next)
        }
    }

    /** Handles the result of a sent signal: sends it again if it is worth it, else hands it to the callback. */
    fun onSendResult(queuedSignal: QueuedSignal, result: Result<Signal>) {
        val error = result.exceptionOrNull()
        // Lost to a disconnection before it was sent: it waits for the connection like the rest
        val notSent = error is SceytCallException.ConnectionError && !isConnected()
        var resendDelay: Long? = null
        val isDone = synchronized(lock) {
            val isActive = queuedSignal in active
            when {
                isActive && notSent -> {
                    waiting.add(queuedSignal)
                    if (holder === queuedSignal) holder = null
                    false
                }
                isActive && error is SceytCallException && error.isResendable
                        && queuedSignal.resendCount < maxResends -> {
                    resendDelay = retryDelayMs shl queuedSignal.resendCount
                    queuedSignal.resendCount++
                    false
                }
                else -> {
                    active.remove(queuedSignal)
                    if (holder === queuedSignal) holder = null
                    true
                }
            }
        }
        resendDelay?.let { return resendLater(queuedSignal, it, error) }
        process()
        if (isDone) {
            try {
                queuedSignal.callback?.invoke(result)
            } catch (e: Exception) {
                CallLog.e(TAG, "Signal callback failed: ${e.message}", e)
            }
        }
    }

    // A blocking signal keeps holding the queue meanwhile
    private fun resendLater(queuedSignal: QueuedSignal, delayMs: Long, error: Throwable?) {
        CallLog.w(TAG, "Resending ${queuedSignal.signal.event} on queue $id in $delayMs ms: ${error?.message}")
        scope.launch {
            delay(delayMs)
            synchronized(lock) {
                if (holder === queuedSignal) holder = null
                if (queuedSignal in active) waiting.add(queuedSignal)
            }
            process()
        }
    }

    /** Drops every signal of the queue, and releases it. */
    fun clearCallSignals() {
        synchronized(lock) {
            waiting.clear()
            active.clear()
            holder = null
        }
    }

    /** Drops the signals that match, waiting or waiting to be sent again. */
    fun clearSignals(predicate: (QueuedSignal) -> Boolean) {
        synchronized(lock) {
            waiting.removeAll(predicate)
            active.removeAll(predicate)
        }
    }

    companion object {
        private const val TAG = "SignalingQueue"

        /** Delay before the first resend of a failed signal; doubles for each next one. */
        @Volatile
        internal var retryDelayMs = 1_000L

        /** How many times a signal failing with a resendable error is sent again. */
        @Volatile
        internal var maxResends = 3
    }
}
