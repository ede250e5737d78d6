/*
 * Minimum-severity thresholds for CallLog; ALL passes everything and NONE suppresses all.
 */
package com.valriria.logger

enum class CallLogLevel {
    ALL, DEBUG, WARNING, ERROR, NONE
}
