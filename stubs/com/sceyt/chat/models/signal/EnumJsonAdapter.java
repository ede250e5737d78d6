// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Gson adapters for the signal enums: read an ordinal or a name, write the ordinal. */
final class EnumJsonAdapter {
    private EnumJsonAdapter() {
    }

    static <E extends Enum<E>> E read(JsonElement json, E[] values, E fallback) {
        if (json == null || json.isJsonNull() || !json.isJsonPrimitive()) return fallback;
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isNumber()) {
            int i = p.getAsInt();
            return i >= 0 && i < values.length ? values[i] : fallback;
        }
        String s = p.getAsString();
        for (E e : values) {
            if (e.name().equalsIgnoreCase(s)) return e;
        }
        try {
            int i = Integer.parseInt(s.trim());
            return i >= 0 && i < values.length ? values[i] : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    static final class ParticipantStateAdapter
            implements JsonDeserializer<ParticipantState>, JsonSerializer<ParticipantState> {
        @Override
        public ParticipantState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return read(json, ParticipantState.values(), ParticipantState.Idle);
        }

        @Override
        public JsonElement serialize(ParticipantState src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.ordinal());
        }
    }

    static final class MediaConnectionStateAdapter
            implements JsonDeserializer<MediaConnectionState>, JsonSerializer<MediaConnectionState> {
        @Override
        public MediaConnectionState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return read(json, MediaConnectionState.values(), MediaConnectionState.Idle);
        }

        @Override
        public JsonElement serialize(MediaConnectionState src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.ordinal());
        }
    }
}
