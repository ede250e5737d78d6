/*
 * Enabling video in a call started with a camera track sends VIDEO_ON from this client, starts
 * capture, sets videoEnabled and reports a Video event carrying the track. Disabling reverses each
 * of these. A repeated setVideoEnabled(true) in between must not send a second VIDEO_ON, which the
 * final count checks. Capture is read through the capturer's private flag.
 */
package com.valriria.jobs

import com.valriria.JobTestBase
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.ParticipantEvent
import com.valriria.call.tracks.CameraCapturer
import com.valriria.call.tracks.SCTVideoTrack
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoJobTest : JobTestBase() {
    @Test
    fun setVideoEnabledStartsAndStopsTheCameraAndTellsTheOthers() {
        val camera = CameraCapturer(app)
        // newCallId makes the track id unique for each run.
        val track = SCTVideoTrack(camera, "video-" + newCallId(), false)
        val call = startCall(listOf(bob.userId)) { setVideoCall(true).setLocalVideoTracks(listOf(track)) }
        bob.join(call.id)
        val events = CopyOnWriteArrayList<ParticipantEvent>()
        call.setListener("video", CallEventsListener.ParticipantEventListener { _, p, e -> if (p.id == ME) events.add(e) })
        // The stand-in camera records whether it captures (nothing public tells)
        val capturing = {
            val device = camera.videoCapturer.capturer!!
            device.javaClass.getDeclaredField("capturing").apply { isAccessible = true }.getBoolean(device)
        }

        call.setVideoEnabled(true)
        assertEquals("$ME/$ME_CLIENT", bob.awaitSignal(call.id, SignalEvent.VIDEO_ON).from)
        await("video on reported") { events == listOf(ParticipantEvent.Video(true, track)) }
        assertTrue(capturing() && call.localParticipant.videoEnabled)
        call.setVideoEnabled(true) // already on: nothing more happens

        call.setVideoEnabled(false)
        bob.awaitSignal(call.id, SignalEvent.VIDEO_OFF)
        // Both events carry the same track object; only the enabled flag differs.
        await("video off reported") { events == listOf(ParticipantEvent.Video(true, track), ParticipantEvent.Video(false, track)) }
        assertFalse(capturing() || call.localParticipant.videoEnabled)
        // One VIDEO_ON, so the repeated enable sent nothing.
        assertEquals(1, bob.signals(call.id, SignalEvent.VIDEO_ON).size)
    }
}
