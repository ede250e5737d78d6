/*
 * Runs camera capture for a call. It lazily builds a capturer through VideoTrackProvider, wires
 * that capturer to the video source's observer, starts and stops capture at the target size and
 * rate, and switches between the front and back cameras. setVideoTrackAndSource must run before
 * videoCapturer is first read, because createCapturer wires the observer only if videoSource is
 * already set. The output format is pushed to the source once before the first start, and
 * adaptOutputFormat updates both the source and the stored targets. destroy releases the capturer,
 * the texture helper and the source, then clears adapted.
 */
package com.valriria.call.tracks

import android.content.Context
import com.valriria.call.providers.VideoTrackProvider
import com.valriria.logger.CallLog
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CameraCapturer(
    private val context: Context,
    targetWidth: Int = CAMERA_VIDEO_WIDTH,
    targetHeight: Int = CAMERA_VIDEO_HEIGHT,
    frameLimit: Int = CAMERA_VIDEO_FPS,
    private var position: CapturerDevicePosition = CapturerDevicePosition.Front,
) : Capturer {
    companion object {
        private const val TAG = "CameraCapturer"
        /**
         * The defaults are landscape, 960 wide by 540 high, at 20 fps.
         */
        internal const val CAMERA_VIDEO_WIDTH = 960
        internal const val CAMERA_VIDEO_HEIGHT = 540
        internal const val CAMERA_VIDEO_FPS = 20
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
     * The capturer is created on first read of videoCapturer, by start or toggle. stop and destroy
     * check isInitialized so that releasing never creates a camera.
     */
    private val _videoCapturer = lazy {
        createCapturer()
    }
    val videoCapturer by _videoCapturer

    /**
     * This is true only after a format reached a non-null source. start uses it to adapt once, and
     * keeps retrying until a source exists.
     */
    private var adapted = false

    val cameraPosition: CapturerDevicePosition
        get() = position

    /**
     * Holds the facing that toggle searches against. toggle flips it before the switch runs, and
     * the switch handler confirms or reverts it.
     */
    private var isUsingFrontCamera =
        position == CapturerDevicePosition.Front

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
        if (_videoCapturer.isInitialized())
            videoCapturer.stopCapture()
    }

    override fun toggle() {
        val capturer = videoCapturer ?: return

        val captureDevice = capturer.capturer

        if (captureDevice is CameraVideoCapturer) {
            // Picks the first device facing the other way. When none exists, for example on a
            // phone with one camera, it returns with nothing changed.
            val frontFacingCameraName = capturer.findCameraDeviceName(!isUsingFrontCamera)
                ?: return
            isUsingFrontCamera = !isUsingFrontCamera

            switchToCamera(captureDevice, frontFacingCameraName)
        } else
            CallLog.d(TAG, "Will not switch camera, video capturer is not a camera")
    }

    private fun switchToCamera(cameraVideoCapturer: CameraVideoCapturer, cameraName: String) {
        cameraVideoCapturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            // Sets both the flag and position from the facing the switch actually reports.
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                isUsingFrontCamera = isFrontCamera

                position = if (isFrontCamera)
                    CapturerDevicePosition.Front
                else
                    CapturerDevicePosition.Back
            }

            override fun onCameraSwitchError(errorMessage: String) {
                CallLog.e(TAG, "Camera switch error: $errorMessage")

                // Undoes the flip that toggle made, so the flag matches the camera still in use.
                isUsingFrontCamera = !isUsingFrontCamera
            }
        }, cameraName)
    }

    override fun setVideoTrackAndSource(track: VideoTrack, source: VideoSource?) {
        videoTrack = track
        videoSource = source
    }

    /**
     * For example, (640, 360, 15) reformats the source now, and the next start then captures at
     * 640x360 and 15 fps.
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

    private fun createCapturer(): SCTVideoCapturer {
        val videoCapturer =
            VideoTrackProvider.createVideoCapture(context, position == CapturerDevicePosition.Front)

        // With a null videoSource the observer is null, so initCapturer returns and no texture
        // helper is made.
        initCapturer(videoCapturer, videoSource?.capturerObserver)

        return videoCapturer
    }

    private fun initCapturer(
        videoCapturer: SCTVideoCapturer?,
        capturerObserver: CapturerObserver?
    ) {

        val cap = videoCapturer?.capturer ?: return
        val obs = capturerObserver ?: return
        // The helper is kept so that destroy can dispose it.
        surfaceTextureHelper = VideoTrackProvider.initCapturer(context, cap, obs)
    }

    /**
     * Disposes in this order: capturer, helper, source. An exception is printed and skips the
     * remaining steps.
     */
    override fun destroy() {
        try {
            if (_videoCapturer.isInitialized()) {
                videoCapturer.dispose()
            }
            surfaceTextureHelper?.dispose()

            videoSource?.dispose()

            adapted = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
