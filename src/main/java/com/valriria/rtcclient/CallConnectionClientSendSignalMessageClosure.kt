/*
 * Lets a suspended caller receive a callback-style signal result by resuming its continuation.
 */
package com.valriria.rtcclient

import com.valriria.extensions.resumeIfActive
import com.sceyt.chat.models.signal.Signal
import kotlinx.coroutines.CancellableContinuation

internal class CallConnectionClientSendSignalMessageClosure(
    private val continuation: CancellableContinuation<Result<Signal>>,
) : (Result<Signal>) -> Unit {
    override fun invoke(result: Result<Signal>) {
        // Resumes only while the continuation is active.
        continuation.resumeIfActive(result)
    }
}
