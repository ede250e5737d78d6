/*
 * Threading helpers: one posts work to the Android main looper, the other resumes a coroutine
 * continuation only while it is still active.
 */
package com.valriria.extensions

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

fun runOnMainThread(run: () -> Unit) {
    Handler(Looper.getMainLooper()).post(run)
}

fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    // A continuation that is already resumed or cancelled is skipped instead of being resumed
    // again.
    if (isActive) {
        resume(value)
    }
}
