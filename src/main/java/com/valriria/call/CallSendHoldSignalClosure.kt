/*
 * Suspend function object that sends the captured hold flag through whichever connection client it
 * is invoked with.
 */
package com.valriria.call

import com.valriria.rtcclient.CallConnectionClient

internal class CallSendHoldSignalClosure(
        private val hold: Boolean
) : suspend (CallConnectionClient) -> Unit {

    override suspend fun invoke(client: CallConnectionClient) {
        client.sendHold(hold)
    }
}
