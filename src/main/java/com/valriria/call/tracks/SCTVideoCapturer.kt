/*
 * Pairs a possibly null WebRTC capturer with a camera enumerator. Capture calls do nothing when
 * the capturer is null, and camera lookups go to the enumerator.
 */
package com.valriria.call.tracks

import org.webrtc.CameraEnumerator
import org.webrtc.VideoCapturer

data class SCTVideoCapturer(
    val capturer: VideoCapturer?,
    val enumerator: CameraEnumerator,
) {
    fun startCapture(width: Int, height: Int, frameLimit: Int) {
        capturer?.startCapture(width, height, frameLimit)
    }

    fun stopCapture() {
        capturer?.stopCapture()
    }

    /**
     * Stops capture before releasing the capturer.
     */
    fun dispose() {
        capturer?.stopCapture()
        capturer?.dispose()
    }

    fun getCameraDeviceNames(): Array<String> {
        return enumerator.deviceNames ?: emptyArray()
    }

    fun isFrontFacing(name: String): Boolean {
        return enumerator.isFrontFacing(name)
    }

    /**
     * Returns the first device whose facing matches, or null if none does.
     */
    fun findCameraDeviceName(isFront: Boolean): String? {
        return enumerator.deviceNames.firstOrNull {
            enumerator.isFrontFacing(it) == isFront
        }
    }
}
