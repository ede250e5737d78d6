/*
 * Suspend function object that sends the captured screen-share started flag through whichever
 * connection client it is invoked with, so one instance can target any client.
 */
package com.valriria.call

import com.valriria.rtcclient.CallConnectionClient

internal class CallSendScreenShareStartedClosure(
        private val started: Boolean
) : suspend (CallConnectionClient) -> Unit {

    override suspend fun invoke(client: CallConnectionClient) {
        // The result of sending is ignored
        client.sendScreenShare(started)
    }
}
