// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

import com.google.gson.annotations.JsonAdapter;

/** A participant's state in a call. JSON may carry the ordinal or the name. */
@JsonAdapter(EnumJsonAdapter.ParticipantStateAdapter.class)
public enum ParticipantState {
    Idle,
    Ringing,
    Joined,
    Declined,
    Left,
    Kicked,
    NoAnswer
}
