/*
 * Pairs a connection state with an optional exception.
 */
package com.valriria.call.data

import com.sceyt.chat.models.ConnectionState
import com.sceyt.chat.models.SceytException

data class ConnectionStateData(val state: ConnectionState, val exception: SceytException? = null) {
    /**
     * Equality compares only the state, so values that differ only in their exception are equal;
     * hashCode uses state alone to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other is ConnectionStateData && state == other.state
    }

    override fun hashCode(): Int {
        return state.hashCode()
    }
}
