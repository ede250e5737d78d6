// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

/** Call signal events. Push payloads carry the ordinal. */
public enum SignalEvent {
    JOIN,
    LEAVE,
    OFFER,
    ANSWER,
    KICK,
    INVITE,
    DECLINE,
    RINGING,
    INFO,
    UPDATE,
    CLOSE,
    ICE,
    SWITCH_MEDIA_FLOW,
    NO_ANSWER,
    MUTE,
    UNMUTE,
    HOLD,
    UNHOLD,
    VIDEO_ON,
    VIDEO_OFF,
    SCREEN_SHARE_ON,
    SCREEN_SHARE_OFF,
    MEDIA_CONNECTED,
    CONNECT,
    GET_CALL
}
