/*
 * Turns call error codes into typed SceytCallException subclasses. A signal acknowledgement that
 * carries an error is thrown this way, and an existing SceytException can be converted the same
 * way. Both paths go through checkCode, which always throws, so callers get the typed exception by
 * catching it.
 */
package com.valriria.extensions

import com.valriria.call.data.SceytCallException
import com.sceyt.chat.models.SceytException
import com.sceyt.chat.models.signal.Signal

@Throws(SceytCallException::class)
internal fun Signal.handleAck(): Signal {
    // A signal without an error comes back unchanged; with an error, checkCode throws before the
    // return.
    error?.let { error ->
        checkCode(error.code, error.message)
    }
    return this
}

internal fun SceytException.toCallException(): SceytCallException {
    // The catch hands back whatever typed exception checkCode threw, so code 9903 comes back as
    // ConnectionError instead of being rethrown.
    return try {
        checkCode(code, message)
        SceytCallException.Unknown(code, message)
    } catch (ex: SceytCallException) {
        ex
    }
}

// Always throws the exception that matches the call error code.
@Throws(SceytCallException::class)
private fun checkCode(code: Int, message: String?) {
    // Every branch keeps the original code and message, and any unlisted code, e.g. 1234, becomes
    // Unknown.
    throw when (code) {
        4003 -> SceytCallException.NotAllowed(code, message)
        4001 -> SceytCallException.CallNotFound(code, message)
        4000 -> SceytCallException.BadSignal(code, message)
        5001 -> SceytCallException.InternalError(code, message)
        9902 -> SceytCallException.Timeout(code, message)
        9901, 9903, 9904 -> SceytCallException.ConnectionError(code, message)
        4002 -> {
            SceytCallException.ParticipantNotFound(code, message)
        }
        4004 -> {
            SceytCallException.ParticipantAlreadyExists(code, message)
        }
        else -> SceytCallException.Unknown(code, message)
    }
}
