/*
 * Contract for deciding whether a given Priority should be logged.
 */
package com.valriria.logger

internal interface LogLevelValidator {
    fun isLoggable(priority: Priority): Boolean
}
