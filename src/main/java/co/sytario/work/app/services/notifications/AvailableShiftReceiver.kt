/*
 * Handles a tap on an available-shift notification: it reads back the extras that getIntent
 * packed, opens MainActivity on the dashboard tab with the notification's type and shift id, then
 * drops that notification's entry from the shared preferences store. getIntent writes and
 * unpackInfo reads through the same private KEY_ constants, so a key changed in one place changes
 * in both. The shift id is optional throughout and is carried as null when absent.
 */
package co.sytario.work.app.services.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK

import androidx.annotation.DrawableRes

import co.sytario.work.app.views.main.DASHBOARD_TAB
import co.sytario.work.app.views.main.MainActivity

/**
 * This broadcast receiver is invoked for an available shift notification.
 *
 * From here, it relaunches the activity and includes information about the shift that is now
 * available, then removes the notification from the Shared Preferences.
 */
class AvailableShiftReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Entries in this store are keyed by the notification id as a string, the same store the
        // dismiss receiver clears.
        val preferences =
            context.getSharedPreferences("key_notification_shared_prefs", MODE_PRIVATE)

        val info = unpackInfo(intent)

        // setPackage limits the launch to this app's own MainActivity; FLAG_ACTIVITY_NEW_TASK is
        // needed because a receiver's Context is not an Activity and cannot start one without a
        // new task.
        val mainActivityIntent = MainActivity.get(
            context,
            DASHBOARD_TAB,
            info.type,
            info.shiftId
        ).setPackage(context.packageName).addFlags(FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(mainActivityIntent)

        // The entry is removed only after the launch is requested; for id 42 the key "42" is
        // removed, and a missing id extra (read as -1) removes "-1".
        preferences.edit().remove(info.id.toString()).apply()
    }

    private fun unpackInfo(intent: Intent): NotificationInfo {
        // Every Int extra falls back to -1 when the intent lacks it.
        val notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, -1)
        val pendingIntentCount = intent.getIntExtra(KEY_PENDING_INTENT_COUNT, -1)
        val channel = intent.getStringExtra(KEY_CHANNEL)
        @DrawableRes val resource = intent.getIntExtra(KEY_ICON_RESOURCE, -1)
        val priority = intent.getIntExtra(KEY_PRIORITY, -1)
        val title = intent.getStringExtra(KEY_TITLE)
        val message = intent.getStringExtra(KEY_MESSAGE)
        val type = intent.getStringExtra(KEY_NOTIFICATION_TYPE)
        val shiftId = intent.getStringExtra(KEY_SHIFT_ID)

        return NotificationInfo(
            id = notificationId,
            pendingIntentCount = pendingIntentCount,
            channel = channel,
            iconRes = resource,
            priority = priority,
            title = title,
            message = message,
            type = type,
            shiftId = shiftId
        )
    }

    /**
     * onReceive uses only id, type and shiftId; the other fields are read but not acted on here.
     */
    data class NotificationInfo(
        val id: Int,
        val pendingIntentCount: Int,
        val channel: String,
        @DrawableRes val iconRes: Int,
        val priority: Int,
        val title: String,
        val message: String,
        val type: String,
        val shiftId: String?
    )

    companion object {
        private const val KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID"
        private const val KEY_PENDING_INTENT_COUNT = "KEY_PENDING_INTENT_COUNT"
        private const val KEY_CHANNEL = "KEY_CHANNEL"
        private const val KEY_ICON_RESOURCE = "KEY_ICON_RESOURCE"
        private const val KEY_PRIORITY = "KEY_PRIORITY"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_MESSAGE = "KEY_MESSAGE"
        private const val KEY_NOTIFICATION_TYPE = "KEY_NOTIFICATION_TYPE"
        private const val KEY_SHIFT_ID = "KEY_SHIFT_ID"

        fun getIntent(
            context: Context?,
            notificationId: Int,
            pendingIntentCount: Int,
            channel: String,
            @DrawableRes iconResource: Int,
            priority: Int,
            title: String,
            message: String,
            notificationType: NotificationType,
            shiftId: String?
        ): Intent {
            val intent = Intent(context, AvailableShiftReceiver::class.java)
                .putExtra(KEY_NOTIFICATION_ID, notificationId)
                .putExtra(KEY_PENDING_INTENT_COUNT, pendingIntentCount)
                .putExtra(KEY_CHANNEL, channel)
                .putExtra(KEY_ICON_RESOURCE, iconResource)
                .putExtra(KEY_PRIORITY, priority)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_MESSAGE, message)
                .putExtra(KEY_NOTIFICATION_TYPE, notificationType.toString())

            // Leaving the extra out lets getStringExtra return null, which reaches MainActivity as
            // a null shift id.
            if (shiftId != null) {
                intent.putExtra(KEY_SHIFT_ID, shiftId)
            }

            return intent
        }
    }
}
