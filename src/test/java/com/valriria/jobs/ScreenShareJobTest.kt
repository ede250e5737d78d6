/*
 * Starting a screen share must bind and start the screen-share service, show its foreground
 * notification and signal SCREEN_SHARE_ON. It must also replace the sent camera track with the
 * screen-share track. Stopping must reverse each step. Robolectric provides the Android side: the
 * service is built by hand, its binder is registered for bindService, and the started-service
 * intent is fed back to it. sentVideoTrackIds reads private fields by reflection to see which
 * track each peer connection actually sends.
 */
package com.valriria.jobs

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.util.Size
import com.valriria.JobTestBase
import com.valriria.R
import com.valriria.call.Call
import com.valriria.call.calllisteners.CallEventsListener
import com.valriria.call.data.ParticipantEvent.ScreenShare
import com.valriria.call.managers.ScreenShareMediaManager
import com.valriria.call.services.SceytScreenShareService
import com.valriria.call.tracks.CameraCapturer
import com.valriria.call.tracks.SCTVideoTrack
import com.valriria.rtcclient.RTCClient
import com.valriria.rtcclient.model.CallParticipantData
import com.sceyt.chat.models.signal.SignalEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.MediaStreamTrack

class ScreenShareJobTest : JobTestBase() {
    // The ids of the video tracks the call's peer connections send
    private fun sentVideoTrackIds(call: Call): List<String> {
        // The !! calls throw if the call has no connection client, or if a peer has no peer
        // connection or a video sender has no track.
        val client = call.callConnectionClient!!
        val rtc = client.javaClass.getDeclaredField("webrtcConnection").apply { isAccessible = true }.get(client) as RTCClient
        val peers = RTCClient::class.java.getDeclaredField("callParticipantData").apply { isAccessible = true }.get(rtc) as Set<*>
        // With one peer sending the camera track, this yields ["camera"]; with two video
        // transceivers it would list two ids.
        return peers.flatMap { (it as CallParticipantData).getPeerConnection()!!.transceivers }
                .filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }.map { it.sender.track()!!.id() }
    }

    @Test
    fun screenShareRunsItsServiceAndReplacesTheCameraTrack() {
        bob
        // The id "camera" is what sentVideoTrackIds reports before sharing and after it stops.
        val call = startCall(listOf("bob")) { setLocalVideoTracks(listOf(SCTVideoTrack(CameraCapturer(app), "camera", false))) }
        val events = CopyOnWriteArrayList<ScreenShare>()
        call.setListener("share", CallEventsListener.ParticipantEventListener { _, p, e -> if (p.id == ME && e is ScreenShare) events += e })
        bob.join(call.id)
        // Waiting for MEDIA_CONNECTED means the peer connection exists and carries the camera
        // track before it is inspected.
        bob.awaitSignal(call.id, SignalEvent.MEDIA_CONNECTED)
        assertEquals(listOf("camera"), sentVideoTrackIds(call))

        // Android's part: binding hands over the service's binder; the service is started with the intent the call gave
        val service = Robolectric.buildService(SceytScreenShareService::class.java).create()
        // Registers the built service's binder so the shadowed application's bindService delivers
        // it to the call.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, SceytScreenShareService::class.java), service.get().onBind(null))
        call.startScreenShare(Intent(), Size(540, 960), 15)
        // Robolectric records but does not run startService, so the test takes the recorded intent
        // and runs startCommand with it itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(SceytScreenShareService::class.java.name, started.component?.className)
        service.withIntent(started).startCommand(0, 1)
        // The notification title and its channel name both come from the library's string
        // resources.
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.sceyt_call_you_are_sharing_your_screen), notification.extras.getString(Notification.EXTRA_TITLE))
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.sceyt_call_screen_sharing_channel_name), channel.name)

        bob.awaitSignal(call.id, SignalEvent.SCREEN_SHARE_ON)
        await("screen share reported") { events == listOf(ScreenShare(true)) }
        // Exactly one video track is sent, the screen-share one, so the camera track was replaced
        // rather than added beside it.
        assertEquals(listOf(ScreenShareMediaManager.SCREEN_SHARE_TRACK_ID), sentVideoTrackIds(call))

        call.stopScreenShare()
        bob.awaitSignal(call.id, SignalEvent.SCREEN_SHARE_OFF)
        await("screen share end reported") { events == listOf(ScreenShare(true), ScreenShare(false)) }
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections) // the service is unbound
        // The camera track is sent again once sharing stops.
        assertEquals(listOf("camera"), sentVideoTrackIds(call))
    }
}
