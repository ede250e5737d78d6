// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models;

/** States of the chat client's connection to the (in-process) server. */
public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Reconnecting,
    Failed
}
