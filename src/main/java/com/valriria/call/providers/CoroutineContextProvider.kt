/*
 * Supplies coroutine contexts that pair a dispatcher with a fresh SupervisorJob, so a failing
 * child does not cancel its siblings. A shared handler logs any uncaught exception.
 */
package com.valriria.call.providers

import com.valriria.logger.CallLog

import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

internal object CoroutineContextProvider {

    /**
     * These are getters, so every read gives a new SupervisorJob and an independent parent for the
     * coroutines launched in it.
     */
    val IO: CoroutineContext get() = Dispatchers.IO + SupervisorJob() + exceptionHandler
    val default: CoroutineContext get() = Dispatchers.Default + SupervisorJob() + exceptionHandler

    /**
     * Each read creates a new single-thread executor, so two reads give two separate threads.
     */
    val singleThread: CoroutineContext
        get() {
            val dispatcher = Executors.newSingleThreadExecutor()
                .asCoroutineDispatcher()
            return dispatcher + SupervisorJob() + exceptionHandler
        }

    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        CallLog.e(
            "ExceptionHandler",
            "An exception accrued in CoroutineExceptionHandler.\nStack trace: ${throwable.stackTraceToString()}",
            throwable)
    }


}
