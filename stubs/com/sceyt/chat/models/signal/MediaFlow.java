// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

/** How a call's media travels: peer to peer, or through the media server (SFU). Push payloads carry the ordinal. */
public enum MediaFlow {
    P2P,
    SFU
}
