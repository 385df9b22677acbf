package co.sytario.work.app.services.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent

/**
 * This broadcast receiver is invoked when a notification is dismissed.
 *
 * It either clears the notification from the Shared Preferences, or clears the entire group when
 * the group flag is set (or no notification id is given).
 */
class DeleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val preferences =
            context.getSharedPreferences("key_notification_shared_prefs", MODE_PRIVATE)

        // Read as a string, matching the string keys that AvailableShiftReceiver removes.
        val id = intent.getStringExtra(KEY_NOTIFICATION_ID)
        // getIntent always sets this flag. The default applies only to intents without it, where a
        // missing id clears everything.
        val deleteGroup = intent.getBooleanExtra(KEY_DELETE_GROUP, id == null)

        if (deleteGroup) {
            // clear() removes every entry in this preferences file, not just one group.
            preferences.edit().clear().apply()
        } else {
            preferences.edit().remove(id).apply()
        }
    }

    companion object {
        private const val KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID"
        private const val KEY_DELETE_GROUP = "KEY_DELETE_GROUP"

        fun getIntent(context: Context?, notificationId: String, deleteGroup: Boolean): Intent =
            Intent(context, DeleteReceiver::class.java).also {
                it.putExtra(KEY_NOTIFICATION_ID, notificationId)
                it.putExtra(KEY_DELETE_GROUP, deleteGroup)
            }
    }
}
