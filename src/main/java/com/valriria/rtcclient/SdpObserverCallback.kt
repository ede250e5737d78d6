/*
 * Implements every SdpObserver callback as a no-op, so subclasses such as
 * RTCClientAddRemoteSdpObserver override only the events they need.
 */
package com.valriria.rtcclient

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

public open class SdpObserverCallback : SdpObserver {

    override fun onCreateSuccess(description: SessionDescription?): Unit = Unit
    override fun onCreateFailure(error: String?): Unit = Unit
    override fun onSetSuccess(): Unit = Unit
    override fun onSetFailure(error: String?) = Unit
}
