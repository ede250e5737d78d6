/*
 * Provides an SdpObserver whose four callbacks are all empty, so subclasses override only the ones
 * they need.
 */
package com.valriria.rtcclient.rtclisteners

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class RTCSdpObserver : SdpObserver {

    override fun onCreateSuccess(sessionDescription: SessionDescription) {
    }

    override fun onSetSuccess() {
    }

    override fun onCreateFailure(error: String) {
    }

    override fun onSetFailure(error: String) {
    }
}
