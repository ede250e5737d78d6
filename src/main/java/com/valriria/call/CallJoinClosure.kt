/*
 * Joins a call through the given connection client and reports the outcome to the callback as a
 * Result wrapping the call. It is a suspend function object that takes a coroutine scope.
 */
package com.valriria.call

import com.valriria.call.data.EndCallReason
import com.valriria.call.data.JoinCallOptions
import com.valriria.logger.CallLog
import com.valriria.rtcclient.CallConnectionClient
import kotlinx.coroutines.CoroutineScope

internal class CallJoinClosure(
        private val client: CallConnectionClient,
        private val options: JoinCallOptions,
        private val call: Call,
        private val callback: (result: Result<Call>) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        client
                .join(options)
                .onSuccess {
                    CallLog.i("Call", "Join call success: $it")
                    // The call handles the ack first, then the current connection client processes
                    // it, and the callback comes last, so the callback runs after both have
                    // returned.
                    call.handleJoinAck(it)
                    // The ack goes to the call's current connection client, if any
                    call.callConnectionClient?.processJoinAck(it)
                    callback(Result.success(call))
                }
                .onFailure {
                    // On failure the call is ended with the error message as the close reason, and
                    // this happens before the log and the callback.
                    call.endCallWithReason(EndCallReason.Closed(it.message))
                    CallLog.e("Call", "Join call failed: ${it.message}")
                    callback(Result.failure(it))
                }
    }
}
