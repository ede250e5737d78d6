/*
 * Decides whether a Priority passes the configured threshold by comparing numeric levels. For
 * example, under WARNING, INFO (3) is below 4 and is dropped, while DEBUG excludes only VERBOSE.
 */
package com.valriria.logger

internal class CallLogLevelValidator(private val logLevel: CallLogLevel) : LogLevelValidator {

    override fun isLoggable(priority: Priority): Boolean = when (logLevel) {
        CallLogLevel.ALL -> true
        CallLogLevel.NONE -> false
        CallLogLevel.ERROR -> priority.level >= Priority.ERROR.level
        CallLogLevel.WARNING -> priority.level >= Priority.WARNING.level
        CallLogLevel.DEBUG -> priority.level >= Priority.DEBUG.level
    }

}
