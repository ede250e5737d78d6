/*
 * Common contract for camera and screen capturers: set track and source, then start, stop,
 * reformat, switch, destroy.
 */
package com.valriria.call.tracks

import org.webrtc.VideoSource
import org.webrtc.VideoTrack

interface Capturer {
    val targetWidth: Int
    val targetHeight: Int
    val frameLimit: Int

    fun start(): Boolean
    fun stop()
    fun toggle()
    fun setVideoTrackAndSource(track: VideoTrack, source: VideoSource?)
    fun adaptOutputFormat(width: Int, height: Int, fps: Int)
    fun destroy()
}
