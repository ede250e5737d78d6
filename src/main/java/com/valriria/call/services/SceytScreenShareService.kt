/*
 * Runs a foreground service that keeps an ongoing notification on screen while the screen is being
 * shared. Each start runs onStartCommand, which creates the notification channel, builds a
 * notification the user cannot dismiss and promotes the service to the foreground under a fixed
 * id. onBind returns the LocalBinder instance held in binder. createIntent builds the intent that
 * callers use to start or bind this service.
 */
package com.valriria.call.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valriria.R

class SceytScreenShareService : Service() {
    private val channelId = "SceytCallScreenShareService"
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {

    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel is created on every start, and the platform does not duplicate a channel
        // whose id already exists, so repeated starts are harmless.
        NotificationManagerCompat.from(application)
            .createNotificationChannel(
                NotificationChannelCompat.Builder(
                    channelId,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT
                ).setName(
                    getString(R.string.sceyt_call_screen_sharing_channel_name)
                )
                    .build()
            )

        // setOngoing(true) together with setAutoCancel(false) stops the user from swiping or
        // tapping the notification away while sharing lasts.
        val notification =
            NotificationCompat.Builder(applicationContext, channelId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification_screen_share)
                .setContentTitle(getString(R.string.sceyt_call_you_are_sharing_your_screen))
                .setAutoCancel(false)
                .setOngoing(true)
                .build()

        // Because NOTIFICATION_ID is fixed, a second start replaces the same notification instead
        // of adding another one.
        startForeground(NOTIFICATION_ID, notification)

        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        private const val NOTIFICATION_ID = 1122330

        fun createIntent(context: Context): Intent {
            return Intent(context, SceytScreenShareService::class.java)
        }
    }
}
