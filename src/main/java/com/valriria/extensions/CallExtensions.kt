/*
 * Derived call flags: whether media flows through an SFU, and whether the call's state counts as
 * ongoing.
 */
package com.valriria.extensions

import com.valriria.call.Call
import com.sceyt.chat.models.signal.MediaFlow

internal val Call.isMediaFlowSFU: Boolean
    get() = mediaFlow == MediaFlow.SFU

internal val Call.isOngoing: Boolean
    get() = state.isOngoing()
