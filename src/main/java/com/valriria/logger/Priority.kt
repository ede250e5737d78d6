/*
 * Message severities, where a higher level is more severe; thresholds compare these numbers.
 */
package com.valriria.logger

enum class Priority(val level: Int) {
    VERBOSE(1),
    DEBUG(2),
    INFO(3),
    WARNING(4),
    ERROR(5),
    ASSERT(6)
}
