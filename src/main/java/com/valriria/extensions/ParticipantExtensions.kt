/*
 * Converts SDK signal participants into the call layer's Participant model and builds
 * ParticipantIdentity values from either type. Both isMe overloads use the same matching rule, so
 * identity checks agree across the two models. A null clientId becomes an empty string, and a null
 * state becomes Idle.
 */
package com.valriria.extensions

import com.sceyt.chat.models.signal.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.models.signal.ParticipantState

/**
 * Connection state is always set to Idle here, whatever the source participant holds.
 */
internal fun Participant.toCallParticipant(): com.valriria.call.data.Participant {
    return com.valriria.call.data.Participant(
        id = id,
        clientId = clientId ?: "",
        muted = isMuted,
        onHold = isOnHold,
        videoEnabled = isVideoEnabled,
        screenSharing = isScreenSharing,
        connectionState = ParticipantConnectionState.Idle,
        state = state ?: ParticipantState.Idle
    )
}

internal fun com.valriria.call.data.Participant.isMe(myIdentity: ParticipantIdentity): Boolean {
    // A participant with no clientId matches any client of the same user id; otherwise both id and
    // clientId must match.
    return id == myIdentity.id && (clientId.isEmpty() || clientId == myIdentity.clientId)
}

internal fun Participant.isMe(myIdentity: ParticipantIdentity): Boolean {
    return id == myIdentity.id && (clientId.isEmpty() || clientId == myIdentity.clientId)
}

internal fun com.valriria.call.data.Participant.participantIdentity() =
    ParticipantIdentity(id, clientId)

internal fun Participant.participantIdentity() =
    ParticipantIdentity(id, clientId ?: "")
