/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message has its sender, data payload
 * and notification body written to the debug log. Each refreshed registration token is logged and
 * then passed to sendRegistrationToServer.
 */
package com.mitario.game.math.mathpuzzles.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Handles the firebase notification received for Math Puzzles mobile app
 */
class MyFireBaseMsgServc : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.from)

        if (remoteMessage.data != null) {
            Log.d(
              "MyFirebaseMsgService",
              "Message data payload: " + remoteMessage.data
            )

            handleDataMessage()
        }
        // The notification part is checked separately from the data part, so a message that
        // carries both has both logged.
        val notification = remoteMessage.notification
        if (notification != null) {
            Log.d(
              "MyFirebaseMsgService",
              "Message Notification Body: " + notification.body
            )
        }
    }

    /**
     * Called when the messaging token is refreshed.
     */
    override fun onNewToken(token: String) {
        Log.d(
          "MyFirebaseMsgService",
          "Refreshed token: $token"
        )

        sendRegistrationToServer(token)
    }

    private fun handleDataMessage() {
    }

    private fun sendRegistrationToServer(token: String) {
    }

}
