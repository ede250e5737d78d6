/*
 * Holds one signaling message as a data class in which every property is mutable and has a
 * default. This lets a message be constructed empty and then filled in field by field. The call
 * start time defaults to 0 and the flags default to false.
 */
package com.valriria.signaling

import org.json.JSONObject

/**
 * The iceCandidate property is typed Any?, so readers must cast it to whatever type the sender
 * stored there.
 */
data class SignalMessage(
    var signalMessageType: Type? = null,
    var from: String? = null,
    var to: String? = null,
    var info: String? = null,
    var sdp: JSONObject? = null,
    var iceCandidate: Any? = null,
    var callId: String? = null,
    var callStartTime: Long = 0,
    var protocolVersion: String? = null,
    var isMuted: Boolean = false,
    var isOnHold: Boolean = false,
    var participants: Set<String>? = null,
    var updatedMembers: Set<String>? = null,
    var isVideo: Boolean = false,
    var conversationId: String? = null
) {
    /**
     * Lists the message kinds; several plain kinds, such as OFFER, RINGING, CANCEL, DECLINE and
     * BUSY, have GROUP_ counterparts.
     */
    enum class Type {
        OFFER,
        ANSWER,
        UPDATE,
        RINGING,
        CANCEL,
        BUSY,
        BYE,
        DECLINE,
        MUTE,
        HOLD,
        RENEGOTIATION_OFFER,
        RENEGOTIATION_ANSWER,
        ICE_CANDIDATE,
        GROUP_OFFER,
        SWITCH_GROUP_OFFER,
        GROUP_ADD_MEMBER,
        GROUP_RINGING,
        GROUP_CANCEL,
        GROUP_DECLINE,
        GROUP_BUSY,
    }
}
