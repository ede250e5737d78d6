/*
 * Checks getSignalFromPushData, which reads a signal from the JSON string stored under the push
 * map's "signal" key. push builds one full INVITE payload and lets each case remove keys or
 * overwrite values. That single base shape covers the full parse, the lenient fields and the
 * inputs that must give null.
 */
package com.valriria.extensions

import com.sceyt.chat.models.signal.MediaFlow
import com.sceyt.chat.models.signal.ParticipantState
import com.sceyt.chat.models.signal.SignalEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushExtensionsTest {
    /**
     * Enums are written as ordinals, and metadata and participants as JSON text nested inside the
     * JSON. Keys named in without are removed before edit runs, and the object is turned back into
     * a string, as a push value would be.
     */
    private fun push(vararg without: String, edit: JSONObject.() -> Unit = {}) = mapOf("signal" to JSONObject()
            .put("event", SignalEvent.INVITE.ordinal).put("mediaFlow", MediaFlow.SFU.ordinal)
            .put("callId", "call-1").put("sessionId", "session-1").put("from", "bob/bob-phone").put("to", "alice")
            .put("metadata", """{"createdBy":"bob","videoCall":"true"}""")
            .put("participants", """[{"id":"bob","clientId":"bob-phone","state":2},{"id":"alice","state":4},
                {"id":"carol","state":99},{"id":"dave","state":6,"muted":true}]""")
            .apply { without.forEach { remove(it) } }.apply(edit).toString())

    @Test
    fun pushSignalIsParsedFromTheSignalKey() {
        val signal = getSignalFromPushData(push())!!
        assertEquals(SignalEvent.INVITE, signal.event)
        assertEquals(MediaFlow.SFU, signal.mediaFlow)
        assertEquals(listOf("call-1", "session-1", "bob/bob-phone", "alice"), listOf(signal.callId, signal.sessionId, signal.from, signal.to))
        assertEquals(mapOf("createdBy" to "bob", "videoCall" to "true"), signal.metadata)
        // States by ordinal; one out of range is Idle
        assertEquals(listOf("bob" to ParticipantState.Joined, "alice" to ParticipantState.Left,
                "carol" to ParticipantState.Idle, "dave" to ParticipantState.NoAnswer),
                signal.participants.map { it.id to it.state })
        // Participants with no clientId read as an empty string, and muted defaults to false when
        // the key is missing.
        assertEquals(listOf("bob-phone", "", "", ""), signal.participants.map { it.clientId })
        assertEquals(listOf(false, false, false, true), signal.participants.map { it.isMuted })

        // Garbled participants leave the list empty; the rest still counts
        assertEquals(emptyList<Any>(), getSignalFromPushData(push { put("participants", "[{") })!!.participants)
        // Missing sessionId, from and to do not reject the signal; the sessionId then reads as "".
        assertEquals("", getSignalFromPushData(push("sessionId", "from", "to"))!!.sessionId)

        // Each of these must give null: no signal key, JSON that won't parse, a missing or
        // out-of-range event or mediaFlow ordinal, and missing metadata. Each push's text is used
        // as the failure message.
        for (bad in listOf(emptyMap(), mapOf("signal" to "{not json"), push("event"), push("mediaFlow"),
                push { put("event", 999) }, push { put("mediaFlow", 9) }, push("metadata")))
            assertNull(bad.toString(), getSignalFromPushData(bad))
    }
}
