/*
 * Lists the two processing strategies a pending call event can carry.
 */
package com.valriria.call

internal enum class ProcessingStrategy {
    Suspend,
    Async
}
