/*
 * Receives Firebase push messages and hands them to Services.notificationHelper. It passes each
 * refreshed push token to Services.deviceRegService for registration.
 */
package co.sytario.work.app.services.notifications

import co.sytario.work.app.services.Services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SnagFirebaseMessagingService: FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // notification-only message without a data payload
        if (remoteMessage.data.isEmpty()) {
            val body = remoteMessage.notification?.body ?: return
            val title = remoteMessage.notification?.title ?: return
            // Notification-only messages are shown as UnknownKey with no shift id.
            Services.notificationHelper?.sendNotification(NotificationType.UnknownKey, title, body, null)
            return
        }

        // read the data payload
        val dataType = remoteMessage.data["type"] ?: return
        // shiftId is optional and passes through as null. If type, body or title is absent, the
        // message is dropped.
        val dataShiftId = remoteMessage.data["shiftId"]
        val dataBody = remoteMessage.data["body"] ?: return
        val dataTitle = remoteMessage.data["title"] ?: return

        // This passes the raw type string rather than a NotificationType.
        Services.notificationHelper?.sendNotification(
            dataType,
            dataTitle,
            dataBody,
            dataShiftId
        )
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Services.deviceRegService.registerDevice(token)
    }
}
