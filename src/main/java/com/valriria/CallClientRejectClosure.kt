/*
 * Builds a decline signal for the call, putting the optional reason into its metadata. Only when
 * the validator allows the signal does it send it on the client queue and then end the call
 * locally with a decline reason.
 */
package com.valriria

import com.valriria.Constants.REASON_KEY
import com.valriria.call.Call
import com.valriria.call.data.EndCallReason
import com.valriria.call.validators.SendSignalValidator
import com.valriria.rtcclient.CallConnectionClient
import com.sceyt.chat.models.signal.SignalEvent
import kotlinx.coroutines.CoroutineScope

// Sends a decline signal for the call and ends it locally when the signal may be sent.
internal class CallClientRejectClosure(
    private val call: Call,
    private val callClient: CallClient,
    private val reason: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val signal = CallConnectionClient.makeSignal(call) {
            event = SignalEvent.DECLINE
            reason?.let { this.metadata = mapOf(REASON_KEY to it) }
        }
        // When validation fails, nothing is sent and the call is not ended here.
        if (SendSignalValidator.canSendSignal(signal, call)) {
            callClient.transport.sendSignal(signal, CallClient.CLIENT_QUEUE_ID)
            call.endCallWithReason(EndCallReason.Decline(reason))
        }
    }
}
