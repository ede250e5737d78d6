/*
 * Checks local audio and video tracks and the camera capturer behind a video track. Enabling
 * passes through to the underlying WebRTC track. add keeps only the most recent sink, and remove
 * clears it. The capturer stores the output format from adaptOutputFormat before it starts, and
 * toggle changes both cameraPosition and the device's camera name.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.tracks.CameraCapturer
import com.valriria.call.tracks.CapturerDevicePosition
import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.VideoSink

class LocalTracksJobTest : JobTestBase() {
    // The stand-in's own state, which neither it nor the project exposes
    private fun Any.state(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun localTracksEnableSinkAndCapture() {
        val audio = SCTAudioTrack("mic")
        assertEquals("mic", audio.audioTrack.id())
        // A new audio track starts enabled.
        assertTrue(audio.getEnabled())
        audio.setEnabled(false)
        assertFalse(audio.audioTrack.enabled())

        val camera = CameraCapturer(app)
        val video = SCTVideoTrack(camera, "cam", false)
        assertEquals("cam", video.videoTrack.id())
        video.setEnabled(false)
        assertFalse(video.getEnabled())
        val first = VideoSink {}
        val second = VideoSink {}
        video.add(first)
        video.add(second)
        // Adding a second sink replaces the first, so only the latest one is attached.
        assertEquals(listOf(second), video.videoTrack.state("sinks"))
        // remove takes no argument and detaches whatever sink is attached.
        video.remove()
        assertEquals(emptyList<VideoSink>(), video.videoTrack.state("sinks"))

        camera.stop() // nothing started yet: no camera is opened
        // Set before start, the format is kept on the capturer as 640 by 480 at 15.
        video.adaptOutputFormat(640, 480, 15)
        assertEquals(listOf(640, 480, 15), listOf(camera.targetWidth, camera.targetHeight, camera.frameLimit))
        assertTrue(camera.start())
        // After start the video track reads enabled again, though it was disabled above.
        assertTrue(video.getEnabled())
        // The !! fails the test if start left no capturer.
        val device = camera.videoCapturer.capturer!!
        assertEquals(true, device.state("capturing"))
        assertEquals("0", device.state("cameraName"))
        camera.toggle()
        assertEquals(CapturerDevicePosition.Back, camera.cameraPosition)
        assertEquals("1", device.state("cameraName"))
        camera.toggle()
        assertEquals(CapturerDevicePosition.Front, camera.cameraPosition)
        assertEquals("0", device.state("cameraName"))
        camera.stop()
        assertEquals(false, device.state("capturing"))
    }
}
