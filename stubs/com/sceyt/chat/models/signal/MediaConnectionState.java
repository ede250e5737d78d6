// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

import com.google.gson.annotations.JsonAdapter;

/** State of a participant's media connection (to its peers or to the media server). JSON may carry the ordinal or the name. */
@JsonAdapter(EnumJsonAdapter.MediaConnectionStateAdapter.class)
public enum MediaConnectionState {
    Idle,
    Connecting,
    Connected,
    Disconnected
}
