/*
 * Models call-layer failures as a sealed set of throwables, each carrying an optional numeric code
 * and a message that also becomes the Throwable message. Callers can branch exhaustively with when
 * and read isResendable to decide on retrying; only InternalError and Timeout report true.
 */
package com.valriria.call.data

sealed class SceytCallException(errorMessage: String?) : Throwable(errorMessage) {

    /**
     * Defaults to false; a subclass overrides it to mark its failure as worth resending.
     */
    open val isResendable = false

    /**
     * As data classes, variants compare equal when code and errorMessage match.
     */
    data class BadSignal(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage)

    data class CallNotFound(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage)

    data class ParticipantNotFound(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage)

    data class NotAllowed(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage)

    data class ParticipantAlreadyExists(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage)

    /**
     * Something went wrong on the backend
     */
    data class InternalError(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage) {
        override val isResendable = true
    }

    /**
     * Network is not available or the server is not reachable
     */
    data class ConnectionError(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage)

    /**
     * Request was timed out
     */
    data class Timeout(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage) {
        override val isResendable = true
    }

    /**
     * Unknown error
     */
    data class Unknown(val code: Int?, val errorMessage: String?) : SceytCallException(errorMessage)
}
