/*
 * Models the call lifecycle as a fixed set of states.
 */
package com.valriria.call.data

sealed interface CallState {
    data object Idle : CallState
    data object Connecting : CallState
    data object Connected : CallState
    data class Closed(var reason: String? = null) : CallState

    /**
     * Only Connecting and Connected count as ongoing, so Idle and Closed return false.
     */
    fun isOngoing() = this is Connected || this is Connecting
}
