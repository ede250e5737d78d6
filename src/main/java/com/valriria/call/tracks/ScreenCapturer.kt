/*
 * Runs screen capture for a call with a video capturer supplied from outside. Unlike the camera
 * capturer, it wires that capturer to the source's observer as soon as setVideoTrackAndSource
 * runs, so that call must come before start. The format is pushed to the source once before the
 * first start, and adaptOutputFormat updates both the source and the stored targets. toggle has
 * nothing to switch.
 */
package com.valriria.call.tracks

import android.content.Context
import com.valriria.call.providers.VideoTrackProvider
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class ScreenCapturer(
    private val context: Context,
    targetWidth: Int = SCREEN_CAPTURE_WIDTH,
    targetHeight: Int = SCREEN_CAPTURE_HEIGHT,
    frameLimit: Int = SCREEN_CAPTURE_FPS,
    private val videoCapturer: VideoCapturer
) : Capturer {
    companion object {
        /**
         * The defaults are portrait, 540 wide by 960 high at 20 fps, which is the camera size
         * turned on end.
         */
        internal const val SCREEN_CAPTURE_WIDTH = 540
        internal const val SCREEN_CAPTURE_HEIGHT = 960
        internal const val SCREEN_CAPTURE_FPS = 20
    }

    override var targetWidth = targetWidth
        private set

    override var targetHeight = targetHeight
        private set

    override var frameLimit = frameLimit
        private set

    private var videoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Set only once a format reached a non-null source, so start keeps retrying until one exists.
     */
    private var adapted = false

    /**
     * Returns the track's enabled state after capture starts, or false when no track has been set.
     */
    override fun start(): Boolean {
        if (!adapted)
            adaptVideoFormat(targetWidth, targetHeight, frameLimit)

        videoCapturer.startCapture(targetWidth, targetHeight, frameLimit)
        videoTrack?.setEnabled(true)
        return videoTrack?.enabled() ?: false
    }

    override fun stop() {
        videoCapturer.stopCapture()
    }

    override fun toggle() {
        // Do nothing
    }

    override fun setVideoTrackAndSource(track: VideoTrack, source: VideoSource?) {
        videoTrack = track
        videoSource = source

        // With a null source the observer is null, so no surface texture helper is created.
        initCapturer(videoCapturer, videoSource?.capturerObserver)
    }

    /**
     * For example, (720, 1280, 15) reformats the source now, and the next start then captures at
     * 720x1280 and 15 fps.
     */
    override fun adaptOutputFormat(width: Int, height: Int, fps: Int) {
        adaptVideoFormat(width, height, fps)
        updateOutputFormat(width, height, fps)
    }

    private fun adaptVideoFormat(width: Int, height: Int, fps: Int) {
        videoSource?.adaptOutputFormat(width, height, fps)
        adapted = videoSource != null
    }

    private fun updateOutputFormat(width: Int, height: Int, fps: Int) {
        targetWidth = width
        targetHeight = height
        frameLimit = fps
    }

    private fun initCapturer(
        videoCapturer: VideoCapturer?,
        capturerObserver: CapturerObserver?
    ) {
        videoCapturer ?: return
        capturerObserver ?: return

        surfaceTextureHelper = VideoTrackProvider.initCapturer(context, videoCapturer, capturerObserver)
    }

    /**
     * Stops capture, then disposes the capturer, helper and source in that order. An exception is
     * printed and skips the remaining steps.
     */
    override fun destroy() {
        try {
            videoCapturer.stopCapture()
            videoCapturer.dispose()
            surfaceTextureHelper?.dispose()

            videoSource?.dispose()

            adapted = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
