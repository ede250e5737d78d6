/*
 * Suspend function object that reports a participant's video change to the call as a video-enabled
 * signal.
 */
package com.valriria.call

import kotlinx.coroutines.CoroutineScope

internal class CallParticipantListenerImplOnVideoChangedClosure(
        private val call: Call,
        private val isEnabled: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is passed on as it is, unlike the audio case, which inverts it.
        call.sendVideoEnabledSignal(isEnabled)
    }
}
