/*
 * Checks that CallLog drops messages below the level passed to setLogger. The recorder keeps only
 * lines with this test's TAG, as "priority message throwable-message". So WARNING keeps w and e,
 * DEBUG keeps all four, and NONE keeps nothing.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.logger.CallLog
import com.valriria.logger.CallLogLevel
import com.valriria.logger.CallLogger
import com.valriria.logger.CallLoggerImpl
import com.valriria.logger.Priority
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

class LoggingJobTest : JobTestBase() {
    @Test
    fun messagesUnderTheLevelAreDropped() {
        val logged = CopyOnWriteArrayList<String>()
        val recorder = object : CallLogger {
            override fun log(priority: Priority, tag: String?, msg: String?, tr: Throwable?) {
                // Filtering on TAG ignores log lines from any other code in the same process.
                if (tag == TAG) logged.add("$priority $msg ${tr?.message}")
            }
        }
        fun logAllAt(level: CallLogLevel): List<String> {
            // Cleared for each level so each result holds only that level's output.
            logged.clear()
            CallLog.setLogger(level, recorder)
            CallLog.d(TAG, "d")
            CallLog.i(TAG, "i")
            CallLog.w(TAG, "w")
            CallLog.e(TAG, "e", IllegalStateException("boom"))
            return logged.toList()
        }
        try {
            assertEquals(listOf("WARNING w null", "ERROR e boom"), logAllAt(CallLogLevel.WARNING))
            assertEquals(listOf("DEBUG d null", "INFO i null", "WARNING w null", "ERROR e boom"), logAllAt(CallLogLevel.DEBUG))
            assertEquals(listOf<String>(), logAllAt(CallLogLevel.NONE))
        } finally {
            // Leaves CallLog at ALL with a CallLoggerImpl, even when an assertion fails.
            CallLog.setLogger(CallLogLevel.ALL, CallLoggerImpl())
        }
    }

    private companion object {
        const val TAG = "LoggingJobTest"
    }
}
