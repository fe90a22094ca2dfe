/*
 * Firebase messaging service that saves each refreshed push token to Preferences and turns
 * incoming messages into notifications through NotificationHelper. A notification payload takes
 * precedence over the data payload.
 */
package com.galrilor.airindex

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.db.Preferences
import ads.NotificationHelper

class FCMService: FirebaseMessagingService() {

    private val logTag= "FirebaseService"

    //override
    override fun onNewToken(token: String) {
        Log.d(logTag, "Refreshed token: " + token)

        // Each new token overwrites the previously stored one.
        Preferences.getInstance().pushToken = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(logTag, "From: " + remoteMessage.from)

        // Check if message contains a notification payload.
        val notification = remoteMessage.notification
        val context: Context = applicationContext

        if (notification != null) {
            Log.d(logTag, "Message Notification Body: $notification")
            NotificationHelper.showFromNotificationMessage(context, notification)
        } else {
            // Payload only
            val data = remoteMessage.data
            // A message with neither a notification nor any data is only logged and shows nothing.
            if (data.isNotEmpty()) {
                Log.d(logTag, "Message data payload: $data")
                NotificationHelper.showFromRemoteMessage(context, remoteMessage)
            }
        }
    }
}
