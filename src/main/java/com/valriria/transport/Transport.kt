/*
 * Sends signals through the chat client and passes every received signal to the listener.
 * sendSignal finds or creates the SignalingQueue for an id and adds a QueuedSignal to it. The
 * queue then calls back into send, and send feeds the acknowledgement or error into
 * queue.onSendResult. When the client reports Connected, every queue processes again, so signals
 * held while offline go out. clearCallSignals removes the queue from the map, so a later signal
 * for that id starts a fresh, empty queue.
 */
package com.valriria.transport

import com.valriria.CallClient
import com.valriria.call.data.SceytCallException
import com.valriria.extensions.handleAck
import com.valriria.extensions.toCallException
import com.valriria.logger.CallLog
import com.valriria.rtcclient.ParticipantIdentity
import com.valriria.signaling.queue.QueuedSignal
import com.valriria.signaling.queue.SignalingQueue
import com.sceyt.chat.models.ConnectionState
import com.sceyt.chat.models.SceytException
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import com.sceyt.chat.sceyt_callbacks.SignalCallback
import com.sceyt.chat.sceyt_listeners.ClientListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends the signals through the chat client, each on the queue of its call (or of the client),
 * and hands every received signal to the [TransportEventsListener].
 */
class Transport(
    private val callClient: CallClient,
    private val listener: TransportEventsListener,
) {
    /**
     * A getter, so callClient.chatClient is read again on every use rather than captured once.
     */
    private val chatClient get() = callClient.chatClient
    private val queues = ConcurrentHashMap<String, SignalingQueue>()

    init {
        chatClient.addSignalListener(SIGNAL_LISTENER_KEY) { signal ->
            try {
                // An exception from the listener is caught and logged here, so it does not escape
                // into the chat client's callback.
                listener.onSignal(signal)
            } catch (e: Exception) {
                CallLog.e(TAG, "Failed to handle signal ${signal.event}: ${e.message}", e)
            }
        }
        chatClient.addClientListener(CLIENT_LISTENER_KEY, object : ClientListener {
            override fun onConnectionStateChanged(state: ConnectionState, exception: SceytException?) {
                // Only Connected restarts the queues. A queue's send loop stops by itself while
                // isConnected() is false, so nothing else needs to happen on other states.
                if (state == ConnectionState.Connected)
                    queues.values.forEach { it.process() }
            }

            override fun onTokenWillExpire(expireTime: Long) {}
            override fun onTokenExpired() {}
        })
    }

    /** Queues the signal on the queue [queueId]; [callback] gets the acknowledgement or the error. */
    internal fun sendSignal(signal: Signal, queueId: String, callback: ((Result<Signal>) -> Unit)? = null) {
        // computeIfAbsent creates at most one queue per id, even with concurrent callers. The
        // queue gets ::isConnected and ::send, so it checks the connection and sends through this
        // class.
        val queue = queues.computeIfAbsent(queueId) { id ->
            SignalingQueue(id, callClient.scope, ::isConnected, ::send)
        }
        queue.add(QueuedSignal(signal, callback))
    }

    internal fun getSignalingQueue(queueId: String): SignalingQueue? = queues[queueId]

    internal fun clearCallSignals(callId: String) {
        // The queue is taken out of the map before it is cleared, so sendSignal cannot add to the
        // cleared instance afterwards.
        queues.remove(callId)?.clearCallSignals()
    }

    /** Drops the call's waiting signals addressed to the participant. */
    internal fun clearParticipantSignals(callId: String, identity: ParticipantIdentity) {
        val receiver = identity.toReceiver()
        // Only OFFER, ANSWER, ICE and CONNECT signals to this receiver are dropped; other events
        // addressed to it stay queued.
        queues[callId]?.clearSignals {
            it.signal.to == receiver && it.signal.event in PARTICIPANT_EVENTS
        }
    }

    private fun isConnected() = chatClient.connectionState() == ConnectionState.Connected

    private fun send(queue: SignalingQueue, queuedSignal: QueuedSignal) {
        val signal = queuedSignal.signal
        CallLog.d(TAG, "Sending ${signal.event} on queue ${queue.id}")
        try {
            chatClient.sendSignal(signal, object : SignalCallback {
                override fun onResult(ack: Signal) {
                    // runCatching turns an ack that handleAck rejects into a failure result, which
                    // the queue may resend.
                    queue.onSendResult(queuedSignal, runCatching { ack.handleAck() })
                }

                override fun onError(exception: SceytException?) {
                    // A null exception still yields a failure result, so the queue always gets an
                    // outcome for the signal.
                    val error = exception?.toCallException() ?: SceytCallException.Unknown(null, null)
                    queue.onSendResult(queuedSignal, Result.failure(error))
                }
            })
        } catch (e: Exception) {
            CallLog.e(TAG, "Failed to send ${signal.event}: ${e.message}", e)
            // A synchronous throw is reported like any other failure, so the queue can release a
            // held JOIN or decide on a resend.
            queue.onSendResult(queuedSignal, Result.failure(SceytCallException.Unknown(null, e.message)))
        }
    }

    fun interface TransportEventsListener {
        fun onSignal(signal: Signal)
    }

    companion object {
        private const val TAG = "Transport"
        private const val SIGNAL_LISTENER_KEY = "TransportSignalListener"
        private const val CLIENT_LISTENER_KEY = "TransportClientListener"
        private val PARTICIPANT_EVENTS = setOf(SignalEvent.OFFER, SignalEvent.ANSWER, SignalEvent.ICE, SignalEvent.CONNECT)
    }
}
