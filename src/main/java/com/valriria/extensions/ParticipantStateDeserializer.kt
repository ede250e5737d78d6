/*
 * Gson adapter that reads a ParticipantState from its ordinal number in the JSON rather than from
 * its name.
 */
package com.valriria.extensions

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.sceyt.chat.models.signal.ParticipantState
import java.lang.reflect.Type

internal class ParticipantStateDeserializer : JsonDeserializer<ParticipantState> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?)
            : ParticipantState {
        // An index past the last entry, or a null element, gives Idle; e.g. 99 yields Idle when
        // there are fewer entries.
        val state = json?.asInt?.let { index ->
            ParticipantState.entries.getOrNull(index)
        } ?: ParticipantState.Idle
        return state
    }
}
