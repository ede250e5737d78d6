/*
 * Checks that server error codes map to SceytCallException subtypes by two routes: handleAck on an
 * ack carrying the error, and toCallException on the bare exception. For each code, both routes
 * must give an exception equal to the expected one. Of the listed codes, only 5001 and 9902 are
 * resendable.
 */
package com.valriria.extensions

import com.valriria.call.data.SceytCallException
import com.sceyt.chat.models.SceytException
import com.sceyt.chat.models.signal.Signal
import com.sceyt.chat.models.signal.SignalEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CallErrorExtensionsTest {
    @Test
    fun errorCodesMapToTheirCallExceptions() {
        // 9901, 9903 and 9904 all map to ConnectionError. 1234 is not among the known codes and
        // maps to Unknown.
        val expected = mapOf<Int, (Int, String) -> SceytCallException>(
                4000 to SceytCallException::BadSignal,
                4001 to SceytCallException::CallNotFound,
                4002 to SceytCallException::ParticipantNotFound,
                4003 to SceytCallException::NotAllowed,
                4004 to SceytCallException::ParticipantAlreadyExists,
                5001 to SceytCallException::InternalError,
                9901 to SceytCallException::ConnectionError,
                9902 to SceytCallException::Timeout,
                9903 to SceytCallException::ConnectionError,
                9904 to SceytCallException::ConnectionError,
                1234 to SceytCallException::Unknown,
        )
        for ((code, make) in expected) {
            val message = "error $code"
            val ack = Signal.Builder().setEvent(SignalEvent.JOIN).setError(SceytException(code, message)).build()
            // When the ack has an error, handleAck throws the mapped exception instead of
            // returning. The exceptions are compared by equality, not identity.
            assertEquals(make(code, message), assertThrows(SceytCallException::class.java) { ack.handleAck() })
            assertEquals(make(code, message), SceytException(code, message).toCallException())
            assertEquals(code == 5001 || code == 9902, make(code, message).isResendable)
        }
        // With no error set, handleAck returns the very same signal instance.
        val ack = Signal.Builder().setEvent(SignalEvent.JOIN).setSessionId("s").build()
        assertSame(ack, ack.handleAck())
    }
}
