/*
 * Rebuilds a call Signal from push notification data. The JSON string under the "signal" key is
 * read field by field, with enum fields given as ordinal numbers. Metadata is a nested JSON string
 * flattened to a string map, and participants are decoded by Gson with the ordinal-based state
 * adapter. A missing or bad media flow, event or metadata drops the whole signal. Missing strings
 * default to empty, and bad participants give an empty list. The JSONObject getters below print
 * any exception and return null or a default.
 */
package com.valriria.extensions

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.Participant
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import org.json.JSONObject

fun getSignalFromPushData(map: Map<String, String>): Signal? {
    try {
        // Without a "signal" entry there is nothing to parse.
        val messageJson = map["signal"] ?: return null
        val messageJsonObject = JSONObject(messageJson)

        // mediaFlow is an ordinal; a missing value or an out-of-range number gives null and drops
        // the signal.
        val mediaFlow = messageJsonObject.getIntOrNull("mediaFlow")?.let { id ->
            MediaFlow.entries.getOrNull(id)
        } ?: return null

        // A missing sessionId or callId becomes an empty string and does not reject the signal.
        val sessionId = messageJsonObject.getStringOr("sessionId")
        val callId = messageJsonObject.getStringOr("callId")

        val event = messageJsonObject.getIntOrNull("event")?.let { id ->
            SignalEvent.entries.getOrNull(id)
        } ?: return null

        val from = messageJsonObject.getStringOr("from")
        val to = messageJsonObject.getStringOr("to")
        // A missing metadata key yields the getter's default, which is not valid JSON, so
        // parseJsonToMap returns null and the signal is dropped.
        val metadata = parseJsonToMap(messageJsonObject
            .getStringOr("metadata")) ?: return null

        val participants = getParticipantFromPushJson(messageJsonObject)

        return Signal.Builder()
            .setMediaFlow(mediaFlow)
            .setSessionId(sessionId)
            .setEvent(event)
            .setFrom(from)
            .setTo(to)
            .setCallId(callId)
            .setMetadata(metadata)
            .setParticipants(participants)
            .build()
    } catch (ex: Exception) {
        // Any other failure, e.g. messageJson that is not a JSON object, is printed and ends in
        // null.
        ex.printStackTrace()
    }
    return null
}

fun getParticipantFromPushJson(messageJsonObject: JSONObject): List<Participant> {
    return try {
        // A new Gson is built on each call, with the adapter so that participant state is read by
        // ordinal.
        val gson = GsonBuilder()
            .registerTypeAdapter(ParticipantState::class.java, ParticipantStateDeserializer())
            .create()

        // An absent participants key returns an empty list without invoking Gson.
        val participants = messageJsonObject.getStringOrNull("participants") ?: return listOf()
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // Participant objects rather than maps.
        val type = object : TypeToken<List<Participant>>() {}.type
        gson.fromJson(participants, type)
    } catch (ex: Exception) {
        ex.printStackTrace()
        listOf()
    }
}

fun parseJsonToMap(jsonString: String): Map<String, String>? {
    return try {
        val jsonObject = JSONObject(jsonString)
        // Every key's value is read with getString; any parse or read failure gives null instead
        // of a partial map.
        val map = jsonObject.keys()
            .asSequence()
            .associateWith { jsonObject.getString(it) }
        map
    } catch (e: Exception) {
        null
    }
}

/**
 * Each getter wraps the matching JSONObject call; a missing key or wrong type is printed and
 * turned into null or the given default.
 */
fun JSONObject.getStringOrNull(key: String): String? {
    return try {
        getString(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

fun JSONObject.getStringOr(key: String, defaultValue: String = ""): String {
    return try {
        getString(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        defaultValue
    }
}

fun JSONObject.getBooleanOrNull(key: String): Boolean? {
    return try {
        getBoolean(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

fun JSONObject.getBooleanOr(key: String, defaultValue: Boolean = false): Boolean {
    return try {
        getBoolean(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        defaultValue
    }
}

fun JSONObject.getIntOrNull(key: String): Int? {
    return try {
        getInt(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

fun JSONObject.getIntOr(key: String, defaultValue: Int): Int {
    return try {
        getInt(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        defaultValue
    }
}

fun JSONObject.getLongOrNull(key: String): Long? {
    return try {
        getLong(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

fun JSONObject.getLongOr(key: String, defaultValue: Long): Long {
    return try {
        getLong(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        defaultValue
    }
}
