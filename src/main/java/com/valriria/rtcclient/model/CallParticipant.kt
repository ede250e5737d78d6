/*
 * Wraps a participant identity, exposes its id and clientId, and bases equality, hashing and text
 * form on that identity alone.
 */
package com.valriria.rtcclient.model

import com.valriria.rtcclient.ParticipantIdentity
import java.util.Objects

/**
 * Represents a participant that is part of the CallClient call
 */
data class CallParticipant(
        val identity: ParticipantIdentity
) {
    val id get() = identity.id
    val clientId get() = identity.clientId

    /**
     * Two participants are equal exactly when their identities are equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other is CallParticipant) &&
                other.identity == this.identity
    }

    override fun hashCode(): Int {
        // Hashes only the identity, which keeps the hash consistent with equals.
        return Objects.hash(identity)
    }

    override fun toString(): String {
        return "Participant(id=$id, clientId=$clientId)"
    }
}
