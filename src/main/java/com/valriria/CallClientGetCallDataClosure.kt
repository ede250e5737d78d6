/*
 * Turns a callback that receives a fetched signal into a result for a suspended caller. On
 * success, it looks for the call whose session id and call id both match and resumes the waiting
 * continuation with it. Fetch errors are logged with both ids and passed on unchanged.
 */
package com.valriria

import com.valriria.extensions.resumeIfActive
import com.valriria.logger.CallLog
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.Signal
import kotlinx.coroutines.CancellableContinuation

// Resumes the continuation with the call matching the session and call ids from the fetched signal.
internal class CallClientGetCallDataClosure(
    private val continuation: CancellableContinuation<Result<CallData>>,
    private val sessionId: String,
    private val callId: String,
) : (Result<Signal>) -> Unit {
    override fun invoke(result: Result<Signal>) {
        result.onSuccess { signal ->
            val callData = signal.calls?.find { it.sessionId == sessionId && it.id == callId }
            val callDataResult = if (callData != null) {
                Result.success(callData)
            } else {
                Result.failure(Exception("Call not found"))
            }
            continuation.resumeIfActive(callDataResult)
        }
        result.onFailure { error ->
            CallLog.i("CallClient", "getCall error: ${error.message}, callId: $callId, sessionId: $sessionId")
            continuation.resumeIfActive(Result.failure(error))
        }
    }
}
