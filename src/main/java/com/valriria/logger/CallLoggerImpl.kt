package com.valriria.logger

import android.util.Log

/**
 * Implementation of the [CallLogger] interface that logs messages using the Android Log API.
 * This class can be used to log messages with different priorities such as VERBOSE, DEBUG, INFO,
 * WARNING, ERROR, and ASSERT. It is used internally by the [CallLog] object.
 */
internal class CallLoggerImpl : CallLogger {

    /**
     * Logs a message with the specified priority, tag, message, and throwable using the Android Log API.
     *
     * @param priority The priority level of the message to be logged. Must be one of the following:
     *  - [Priority.VERBOSE] for verbose messages
     *  - [Priority.DEBUG] for debug messages
     *  - [Priority.INFO] for info messages
     *  - [Priority.WARNING] for warning messages
     *  - [Priority.ERROR] or [Priority.ASSERT] for error messages
     * @param tag A string used to identify the source of the log message.
     * @param msg The message to be logged.
     * @param tr An optional throwable to be logged along with the message.
     */
    override fun log(priority: Priority, tag: String?, msg: String?, tr: Throwable?) {
        // Through CallLog only ERROR, WARNING, DEBUG and INFO arrive here; VERBOSE and ASSERT need
        // another caller.
        when (priority) {
            Priority.VERBOSE -> Log.v(tag, msg, tr)
            Priority.DEBUG -> Log.d(tag, msg, tr)
            Priority.INFO -> Log.i(tag, msg, tr)
            Priority.WARNING -> Log.w(tag, msg, tr)
            // ASSERT maps to Log.e, so it is written at error priority rather than through
            // Log.wtf.
            Priority.ERROR, Priority.ASSERT -> Log.e(tag, msg, tr)
        }
    }
}
