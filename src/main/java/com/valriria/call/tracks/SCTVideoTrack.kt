/*
 * Wraps a WebRTC video track with an optional capturer and source. It renders to at most one sink
 * at a time and forwards format changes and teardown to the capturer. The capturer constructor has
 * VideoTrackProvider build the track and source, then hands both to the capturer so it can wire
 * itself up before start.
 */
package com.valriria.call.tracks

import com.valriria.call.providers.VideoTrackProvider
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class SCTVideoTrack {
    val videoTrack: VideoTrack
    val capturer: Capturer?
    val videoSource: VideoSource?
    private var videoSink: VideoSink? = null

    private constructor(pair: Pair<VideoTrack, VideoSource?>, capturer: Capturer?) {
        videoTrack = pair.first
        videoSource = pair.second
        this.capturer = capturer
    }

    /**
     * A track wrapped this way has no capturer, so adaptOutputFormat and destroy do nothing.
     */
    constructor(videoTrack: VideoTrack) : this(videoTrack to null, null)

    constructor(capturer: Capturer, trackId: String, isScreencast: Boolean) : this(
        VideoTrackProvider.createRTCVideoTrackAndSource(trackId, isScreencast),
        capturer
    ) {
        this.capturer?.setVideoTrackAndSource(videoTrack, videoSource)
    }

    /**
     * Detaches the previous sink first, so the track renders to only one sink.
     */
    fun add(sink: VideoSink) {
        remove()

        this.videoSink = sink
        videoTrack.addSink(videoSink)
    }

    fun remove() {
        if (videoSink != null) {
            videoTrack.removeSink(videoSink)
        }
    }

    fun getEnabled(): Boolean {
        return videoTrack.enabled()
    }

    fun setEnabled(enable: Boolean): Boolean {
        return videoTrack.setEnabled(enable)
    }

    fun adaptOutputFormat(width: Int, height: Int, fps: Int) {
        capturer?.adaptOutputFormat(width, height, fps)
    }

    /**
     * Only the capturer is destroyed, and the camera and screen capturers dispose the source
     * themselves.
     */
    fun destroy() {
        capturer?.destroy()
    }

    override fun equals(other: Any?): Boolean {
        if (other is SCTVideoTrack) {
            return this.videoTrack == other.videoTrack
        }

        return false
    }

    /**
     * Every instance returns the same hash, which stays consistent with equality by track.
     */
    override fun hashCode(): Int {
        return this::class.java.hashCode()
    }
}
