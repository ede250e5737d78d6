/*
 * Builds `Call` objects from three sources: join options, an incoming `Signal`, or server
 * `CallData`. Every builder sets the local participant from the given `ParticipantIdentity`.
 * Signal sender and receiver strings are parsed into identities by splitting on "/". The file also
 * formats signals for logs and turns the current ChatClient user into an identity, either throwing
 * or returning null when no user is set.
 */
package com.valriria.extensions

import com.valriria.Constants.CREATED_BY_KEY
import com.valriria.Constants.VIDEO_CALL_KEY
import com.valriria.call.Call
import com.valriria.call.data.JoinCallOptions
import com.valriria.call.data.Participant
import com.valriria.rtcclient.ParticipantIdentity
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.signal.CallData
import com.sceyt.chat.models.signal.Signal

/**
 * The creator is the local identity's id. Listed participants get an empty client id. The local
 * audio and video tracks are copied into mutable lists and set after construction.
 */
internal fun JoinCallOptions.createCall(identity: ParticipantIdentity): Call {
    return Call(
        id = callId,
        participants = participantsIds.map { Participant(it, "") },
        _sessionId = sessionId,
        _mediaFlow = mediaFlow,
        _metadata = metadata,
        _createdBy = identity.id,
        _localParticipant = Participant(identity.id, identity.clientId),
        videoCall = videoCall,
    ).apply {
        setLocalParticipantTracks(localAudioTracks.toMutableList(), localVideoTracks.toMutableList())
    }
}

/**
 * Creator and video flag come from metadata. A missing creator key gives an empty string.
 * `toBoolean` is true only for "true" in any letter case, so a missing or other value means an
 * audio call.
 */
internal fun Signal.createCall(identity: ParticipantIdentity): Call {
    return Call(
        id = callId,
        participants = participants.map { it.toCallParticipant() },
        _sessionId = sessionId,
        _mediaFlow = mediaFlow,
        _metadata = metadata,
        _createdBy = metadata[CREATED_BY_KEY] ?: "", //empty created by is not good for created call from signal join
        _localParticipant = Participant(identity.id, identity.clientId),
        videoCall = metadata[VIDEO_CALL_KEY]?.toBoolean() ?: false,
    )
}

/**
 * A null participant list becomes an empty list rather than failing.
 */
internal fun CallData.createCall(identity: ParticipantIdentity): Call {
    return Call(
        id = id,
        participants = this.participants?.map { it.toCallParticipant() } ?: emptyList(),
        _sessionId = sessionId,
        _mediaFlow = mediaFlow,
        _metadata = this.metadata,
        _createdBy = createdBy,
        _localParticipant = Participant(identity.id, identity.clientId),
        videoCall = this.metadata[VIDEO_CALL_KEY]?.toBoolean() ?: false,
    )
}

private const val IDENTITY_SEPARATOR = "/"

internal fun Signal.fromIdentity(): ParticipantIdentity {
    return this.from.getIdentity()
}

internal fun Signal.toIdentity(): ParticipantIdentity {
    return this.to.getIdentity()
}

// Identity format is "<id>/<clientId>"; the client id part is optional.
private fun String.getIdentity(): ParticipantIdentity {
    // For example, "u1/c9" gives id "u1" and clientId "c9". "u1" gives clientId "". Any third part
    // is ignored. `split` always returns at least one element, so `first()` cannot throw.
    val identityParts = this.split(IDENTITY_SEPARATOR)
    return ParticipantIdentity(
        id = identityParts.first(),
        clientId = identityParts.getOrNull(1) ?: ""
    )
}

internal fun Signal.toLogString() : String {
    return "Signal: event: $event, callId: $callId, sessionId: $sessionId, " +
            "mediaFlow: $mediaFlow, from: $from, to: $to, calls: $calls, participants: $participants, " +
            " ice: $ice, metadata: $metadata, turnServers: $turnServers, error: $error"
}


/**
 * The default exception expression is evaluated on each call that omits it. It is thrown when
 * `user` is null.
 */
internal fun ChatClient.getCurrentUserIdentityOrThrow(
    exception: Exception = IllegalStateException(
        "Cannot create call, please initialize the ChatClient first, or make sure it is connected."
    )
): ParticipantIdentity {
    return ParticipantIdentity(id = this.user?.id ?: throw exception, clientId = ChatClient.getClientId())
}

internal fun ChatClient.getCurrentUserIdentity(): ParticipantIdentity? {
    // `return null` inside the argument exits the function before any identity is built.
    return ParticipantIdentity(id = this.user?.id ?: return null, clientId = ChatClient.getClientId())
}
