/*
 * Builds WebRTC video sources and tracks from the shared factory and sets up camera capture. It
 * uses Camera2 when the device supports it and Camera1 otherwise, picks the first camera with the
 * requested facing, and wraps that camera with its enumerator in SCTVideoCapturer. initCapturer
 * connects a capturer to a new SurfaceTextureHelper on the shared EGL context, so frames reach the
 * given observer.
 */
package com.valriria.call.providers

import android.content.Context

import com.valriria.call.tracks.SCTVideoCapturer

import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

internal object VideoTrackProvider {

    fun createRTCVideoTrackAndSource(
        trackId: String,
        isScreencast: Boolean,
    ): Pair<VideoTrack, VideoSource> {
        val videoSource = PeerConnectionFactoryProvider.requireFactory().createVideoSource(isScreencast)
        val videoTrack = PeerConnectionFactoryProvider.requireFactory().createVideoTrack(trackId, videoSource)
        // A null source or track from the factory throws NullPointerException here.
        return videoTrack!! to videoSource!!
    }

    fun createVideoCapture(
        context: Context,
        isFront: Boolean,
    ): SCTVideoCapturer {

        val cameraEnumerator = getCameraEnumerator(context)
        val cameraCapture = createCameraCapture(cameraEnumerator, isFront)
        // cameraCapture is null when no camera has the requested facing, and it is passed on
        // unchanged.
        return SCTVideoCapturer(cameraCapture, cameraEnumerator)
    }

    internal fun initCapturer(
        context: Context,
        capturer: VideoCapturer,
        capturerObserver: CapturerObserver,
    ): SurfaceTextureHelper? {
        // If the helper cannot be created, the capturer is left uninitialized and null is
        // returned.
        val surfaceTextureHelper = createSurfaceTextureHelper() ?: return null
        capturer.initialize(
            surfaceTextureHelper,
            context,
            capturerObserver
        )
        return surfaceTextureHelper
    }

    internal fun getCameraEnumerator(context: Context): CameraEnumerator {
        return if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            // false makes Camera1 deliver byte-buffer frames instead of textures.
            Camera1Enumerator(false)
        }
    }

    private fun createCameraCapture(
        cameraEnumerator: CameraEnumerator,
        isFront: Boolean,
    ): VideoCapturer? {

        val deviceNames = cameraEnumerator.deviceNames

        for (deviceName in deviceNames) {
            if (cameraEnumerator.isFrontFacing(deviceName) == isFront) {
                // The first device whose facing matches wins, with no camera events handler.
                return cameraEnumerator.createCapturer(deviceName, null)
            }
        }
        return null
    }

    private fun createSurfaceTextureHelper(): SurfaceTextureHelper? {
        // Frames are handled on a thread named "CapturerThread" that shares the global EGL
        // context.
        return SurfaceTextureHelper.create("CapturerThread", GlobalEGLProvider.baseContext)
    }
}
