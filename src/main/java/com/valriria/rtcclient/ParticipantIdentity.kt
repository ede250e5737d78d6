/*
 * With an empty clientId, the receiver string is just the id.
 */
package com.valriria.rtcclient

data class ParticipantIdentity(val id: String, val clientId: String) {
    constructor(id: String) : this(id, "")

    fun toReceiver(): String {
        // For example, id "a" and clientId "b" give "a/b".
        return if (clientId.isNotEmpty()) "$id/$clientId" else id
    }
}
