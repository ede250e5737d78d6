/*
 * Suspend function object that sends the captured mute flag through whichever connection client it
 * is invoked with.
 */
package com.valriria.call

import com.valriria.rtcclient.CallConnectionClient

internal class CallSendMuteSignalClosure(
        private val muted: Boolean
) : suspend (CallConnectionClient) -> Unit {

    override suspend fun invoke(client: CallConnectionClient) {
        client.sendMute(muted)
    }
}
