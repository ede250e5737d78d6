/*
 * Suspend function object that hands one pending event, captured at construction, to the call for
 * processing when it runs.
 */
package com.valriria.call

import kotlinx.coroutines.CoroutineScope

internal class CallSendPendingEventsClosure(
        private val event: PendingCallEvent,
        private val call: Call
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        call.processEvent(event)
    }
}
