/*
 * Suspend function object that sends the captured video-enabled flag through whichever connection
 * client it is invoked with.
 */
package com.valriria.call

import com.valriria.rtcclient.CallConnectionClient

internal class CallSendVideoEnabledSignalClosure(
        private val enabled: Boolean
) : suspend (CallConnectionClient) -> Unit {

    override suspend fun invoke(client: CallConnectionClient) {
        client.sendVideoEnable(enabled)
    }
}
