/*
 * Routes tagged messages to a swappable CallLogger, filtering each one by a minimum level. Until
 * setLogger is called, every message passes and goes to CallLoggerImpl. Each call builds a fresh
 * CallLogLevelValidator from the current level, so a new level takes effect on the next call.
 */
package com.valriria.logger

object CallLog {
    private var logLevel: CallLogLevel = CallLogLevel.ALL
    private var logger: CallLogger = CallLoggerImpl()

    @JvmStatic
    fun setLogger(logLevel: CallLogLevel, logger: CallLogger) {
        this.logLevel = logLevel
        this.logger = logger
    }

    @JvmOverloads
    fun e(tag: String, msg: String?, tr: Throwable? = null) {
        if (CallLogLevelValidator(logLevel).isLoggable(Priority.ERROR)) {
            logger.log(Priority.ERROR, tag, msg, tr)
        }
    }

    @JvmOverloads
    fun w(tag: String, msg: String?, tr: Throwable? = null) {
        if (CallLogLevelValidator(logLevel).isLoggable(Priority.WARNING)) {
            logger.log(Priority.WARNING, tag, msg, tr)
        }
    }

    @JvmOverloads
    fun d(tag: String, msg: String?, tr: Throwable? = null) {
        if (CallLogLevelValidator(logLevel).isLoggable(Priority.DEBUG)) {
            logger.log(Priority.DEBUG, tag, msg, tr)
        }
    }

    @JvmOverloads
    fun i(tag: String, msg: String?, tr: Throwable? = null) {
        if (CallLogLevelValidator(logLevel).isLoggable(Priority.INFO)) {
            logger.log(Priority.INFO, tag, msg, tr)
        }
    }
}
