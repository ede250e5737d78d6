/*
 * Runs screen sharing through a foreground service. startScreenShare stores the projection result
 * intent, resolution and frame rate, then starts and binds the service. When the service connects,
 * the connection wraps that intent in a WebRTC screen capturer, builds a screencast SCTVideoTrack,
 * starts capture and hands the track to the listener. stopScreenShare tears the session down, and
 * it also runs when the media projection itself stops.
 */
package com.valriria.call.managers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.projection.MediaProjection
import android.os.IBinder
import android.util.Size

import androidx.core.content.ContextCompat

import com.valriria.call.services.SceytScreenShareService
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.call.tracks.ScreenCapturer
import com.valriria.call.tracks.ScreenCapturer.Companion.SCREEN_CAPTURE_FPS
import com.valriria.logger.CallLog

import org.webrtc.ScreenCapturerAndroid

class ScreenShareMediaManager(
    private val context: Context,
    private val onScreenShareListener: OnScreenShareListener,
) {


    private var screenShareTrack: SCTVideoTrack? = null
    /**
     * Guards both directions: it blocks a second capture setup while a session runs, and it turns
     * stopScreenShare into a no-op when no session is active.
     */
    private var isScreenSharing = false

    private var mediaProjectionResultIntent: Intent? = null
    /**
     * Read in onServiceConnected, so startScreenShare must set it before any bind completes;
     * otherwise the read throws UninitializedPropertyAccessException.
     */
    private lateinit var resolution: Size
    private var fps = SCREEN_CAPTURE_FPS

    private var screenCapturer: ScreenCapturerAndroid? = null


    fun startScreenShare(mediaProjectionResultIntent: Intent, resolution: Size, fps: Int) {
        this.mediaProjectionResultIntent = mediaProjectionResultIntent
        this.resolution = resolution
        this.fps = fps
        val intent = SceytScreenShareService.createIntent(context)
        ContextCompat.startForegroundService(context, intent)
        // Flag 0 does not auto-create the service; the service already exists because it was
        // started on the line above.
        context.bindService(intent, connection, 0)
    }

    fun stopScreenShare() {
        if (isScreenSharing) {
            screenShareTrack?.setEnabled(false)
            screenCapturer?.stopCapture()

            // Unbinds before stopping, so stopService finds no remaining bound client on this
            // connection.
            context.unbindService(connection)
            context.stopService(SceytScreenShareService.createIntent(context))
            isScreenSharing = false
            onScreenShareListener.onScreenShareStopped()
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) = Unit

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A repeated bind while a session is active is logged and ignored, so it builds no
            // second capturer.
            if (isScreenSharing) {
                CallLog.e(TAG,
                    "Screen sharing is already started. Ignoring new request to start screen sharing.")
                return
            }
            val screenCapturer = ScreenCapturerAndroid(
                mediaProjectionResultIntent,
                object : MediaProjection.Callback() {
                    override fun onStop() {
                        super.onStop()
                        // Runs the same teardown when the system or the user ends the projection
                        // outside this class.
                        stopScreenShare()
                    }
                }
            )
            this@ScreenShareMediaManager.screenCapturer = screenCapturer

            val capturer = ScreenCapturer(context,
                resolution.width,
                resolution.height,
                fps,
                screenCapturer)
            val screenShareMediaSource = SCTVideoTrack(
                capturer = capturer,
                trackId = SCREEN_SHARE_TRACK_ID,
                isScreencast = true
            )

            screenShareTrack = screenShareMediaSource
            capturer.start()
            onScreenShareListener.onScreenShareStarted(screenShareMediaSource)
            // Set only after capture has started and the listener has the track, so an earlier
            // stopScreenShare call does nothing.
            isScreenSharing = true
        }
    }

    interface OnScreenShareListener {
        fun onScreenShareStarted(track: SCTVideoTrack)
        fun onScreenShareStopped()
    }

    companion object {
        private const val TAG = "ScreenShareMediaManager"
        const val SCREEN_SHARE_TRACK_ID = "screenShare"
    }
}
