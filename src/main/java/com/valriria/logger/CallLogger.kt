/*
 * Sink for entries that pass CallLog's filter; a replacement is installed through setLogger.
 */
package com.valriria.logger

interface CallLogger {
    fun log(priority: Priority, tag: String?, msg: String?, tr: Throwable?)
}
