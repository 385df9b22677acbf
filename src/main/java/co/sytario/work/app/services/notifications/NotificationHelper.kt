/*
 * Builds and posts Android notifications for shift-related messages, sending each message type to
 * a channel, a priority and a Destination. sendNotification picks those settings, getNotification
 * asks getIntent for the tap target, and getPendingIntent wraps that target as a broadcast, an
 * activity launch or a back stack. The three shift-available types also store their message in a
 * private SharedPreferences file, keyed by notification id. Once more than three such messages are
 * stored, an inbox-style summary listing all of them is posted under one fixed id. The companion
 * counters are static, so every instance draws notification ids and request codes from the same
 * sequences.
 */
package co.sytario.work.app.services.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import co.sytario.work.app.R
import co.sytario.work.app.extensions.toEventValue
import co.sytario.work.app.services.Services
import co.sytario.work.app.views.main.CLAIM_SHIFTS_TAB
import co.sytario.work.app.views.main.DASHBOARD_TAB
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.webview.WebViewActivity
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/**
 * Extends ContextWrapper so getString, getSystemService and TaskStackBuilder.create(this) resolve
 * against the given context.
 */
class NotificationHelper(val context: Context): ContextWrapper(context) {

    /**
     * Holds one entry per pending shift-available notification: the key is the notification id as
     * text and the value is the message shown.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(KEY_NOTIFICATION_SHARED_PREFS, Context.MODE_PRIVATE)

    /**
     * Loaded once at construction and reloaded on every send. Every stored value is cast to
     * String, so any non-String value in this preferences file throws ClassCastException.
     */
    private var availableShiftLines = sharedPreferences.all.values.map {
        it as String
    }.toMutableList()

    /**
     * Resolved on first use, so constructing the helper on a pre-O device touches the manager only
     * when something is posted or cancelled.
     */
    private val manager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    private val smallIcon: Int = R.drawable.ic_notification_icon

    /**
     * Channels exist only on API 26 and later; older versions ignore channel ids and use the
     * builder priority instead. Four channels are high importance and only CHANNEL_OTHER is low.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val availableNotificationChannel = NotificationChannel(
                CHANNEL_AVAILABLE_SHIFT,
                getString(R.string.shift_available_notification),
                NotificationManager.IMPORTANCE_HIGH
            )
            availableNotificationChannel.lightColor = Color.GREEN
            availableNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(availableNotificationChannel)


            val notificationChannel = NotificationChannel(
                CHANNEL_SHIFT_CHANGE,
                getString(R.string.shift_update_notification),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(notificationChannel)

            val shiftReminderNotificationChannel = NotificationChannel(
                CHANNEL_SHIFT_REMINDER,
                getString(R.string.shift_reminder_notification),
                NotificationManager.IMPORTANCE_HIGH
            )
            shiftReminderNotificationChannel.lightColor = Color.BLUE
            shiftReminderNotificationChannel.enableLights(true)
            shiftReminderNotificationChannel.enableVibration(true)
            shiftReminderNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(shiftReminderNotificationChannel)


            val afterShiftResolutionNotificationChannel = NotificationChannel(
                CHANNEL_AFTER_SHIFT_RESOLUTION,
                getString(R.string.after_shift_resolution_notifications),
                NotificationManager.IMPORTANCE_HIGH
            )
            afterShiftResolutionNotificationChannel.lightColor = Color.RED
            afterShiftResolutionNotificationChannel.enableLights(true)
            afterShiftResolutionNotificationChannel.enableVibration(true)
            afterShiftResolutionNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(afterShiftResolutionNotificationChannel)

            // Low importance here matches the PRIORITY_LOW used for unmatched types, so the
            // catch-all stays quiet on every API level.
            val notificationOther = NotificationChannel(
                CHANNEL_OTHER,
                getString(R.string.other_notifications),
                NotificationManager.IMPORTANCE_LOW
            )
            notificationOther.lightColor = Color.WHITE
            notificationOther.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(notificationOther)
        }
    }

    /**
     * String entry point for callers such as push handlers; the text is turned into a
     * NotificationType before any work is done.
     */
    fun sendNotification(
        type: String,
        title: String,
        message: String,
        shiftId: String?,
    ) {
        sendNotification(NotificationType.fromString(type), title, message, shiftId)
    }

    fun sendNotification(
        type: NotificationType,
        title: String,
        message: String,
        shiftId: String?,
    ) {
        // Reread before each send so entries that were removed elsewhere through this preferences
        // file are not listed again. SharedPreferences.all returns a map, so the order of the
        // summary lines is not guaranteed to follow arrival order.
        availableShiftLines = sharedPreferences.all.values.map {
            it as String
        }.toMutableList()

        // Taken before the when so the same id is used for the posted notification, the delete
        // intent and the preferences key.
        val notificationId = notificationIdCounter.getAndIncrement()

        // Each type picks a channel, a priority and a tap target. For example, ShiftAvailable gets
        // CHANNEL_AVAILABLE_SHIFT, PRIORITY_MAX and ShiftDetailDestination, and any unmatched type
        // falls to CHANNEL_OTHER with the dashboard.
        val notification: NotificationCompat.Builder = when (type) {
            NotificationType.CompleteBrandTraining -> getNotification(
                type,
                title,
                message,
                CHANNEL_SHIFT_REMINDER,
                NotificationCompat.PRIORITY_MAX,
                Destination.ShiftDetailDestination(),
                shiftId,
                notificationId
            )

            NotificationType.ShiftAvailable -> {
                val notification = getNotification(
                    type,
                    title,
                    message,
                    CHANNEL_AVAILABLE_SHIFT,
                    NotificationCompat.PRIORITY_MAX,
                    Destination.ShiftDetailDestination(),
                    shiftId,
                    notificationId
                )

                // The delete intent carries this notification's id and false, which separates it
                // from the summary's delete intent built further down with true.
                val deleteIntent = DeleteReceiver.getIntent(context, notificationId.toString(), false)
                // The request code is the current millisecond truncated to Int, so two sends in
                // the same millisecond produce PendingIntents with the same code.
                val deletePendingIntent = PendingIntent.getBroadcast(context, System.currentTimeMillis().toInt(), deleteIntent, PendingIntent.FLAG_ONE_SHOT)
                notification.setDeleteIntent(deletePendingIntent)

                // Add to available shifts
                availableShiftLines.add(message)
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // next reload sees this entry. The id key lets the entry be found and removed by
                // id.
                sharedPreferences.edit().putString(notificationId.toString(), message).apply()

                notification
            }
            // Waitlist offers follow the same path as ShiftAvailable: same channel, same delete
            // intent and the same entry in the stored list.
            NotificationType.WaitlistShiftAvailable -> {
                val notification = getNotification(
                    type,
                    title,
                    message,
                    CHANNEL_AVAILABLE_SHIFT,
                    NotificationCompat.PRIORITY_MAX,
                    Destination.ShiftDetailDestination(),
                    shiftId,
                    notificationId
                )

                val deleteIntent = DeleteReceiver.getIntent(context, notificationId.toString(), false)
                val deletePendingIntent = PendingIntent.getBroadcast(context, System.currentTimeMillis().toInt(), deleteIntent, PendingIntent.FLAG_ONE_SHOT)
                notification.setDeleteIntent(deletePendingIntent)

                // Add to available shifts
                availableShiftLines.add(message)
                sharedPreferences.edit().putString(notificationId.toString(), message).apply()

                notification
            }
            // Last-minute shifts are handled in the same way, so they also count toward the
            // summary threshold.
            NotificationType.LastMinuteShift -> {
                val notification = getNotification(
                    type,
                    title,
                    message,
                    CHANNEL_AVAILABLE_SHIFT,
                    NotificationCompat.PRIORITY_MAX,
                    Destination.ShiftDetailDestination(),
                    shiftId,
                    notificationId
                )

                val deleteIntent = DeleteReceiver.getIntent(context, notificationId.toString(), false)
                val deletePendingIntent = PendingIntent.getBroadcast(context, System.currentTimeMillis().toInt(), deleteIntent, PendingIntent.FLAG_ONE_SHOT)
                notification.setDeleteIntent(deletePendingIntent)

                // Add to available shifts
                availableShiftLines.add(message)
                sharedPreferences.edit().putString(notificationId.toString(), message).apply()

                notification
            }

            // Reminder types use PRIORITY_HIGH, while new and cancelled shifts use PRIORITY_MAX.
            // On API 26 and later the channel importance decides instead.
            NotificationType.TwentyFourHourReminder -> getNotification(
                type,
                title,
                message,
                CHANNEL_SHIFT_REMINDER,
                NotificationCompat.PRIORITY_HIGH,
                Destination.ShiftDetailDestination(),
                shiftId,
                notificationId
            )
            NotificationType.TwoHourAlert -> getNotification(
                type,
                title,
                message,
                CHANNEL_SHIFT_REMINDER,
                NotificationCompat.PRIORITY_HIGH,
                Destination.ShiftDetailDestination(),
                shiftId,
                notificationId
            )
            NotificationType.TwoHourAlertExact -> getNotification(
                type,
                title,
                message,
                CHANNEL_SHIFT_REMINDER,
                NotificationCompat.PRIORITY_HIGH,
                Destination.ShiftDetailDestination(),
                shiftId,
                notificationId
            )

            NotificationType.CancelledShift -> getNotification(
                type,
                title,
                message,
                CHANNEL_SHIFT_CHANGE,
                NotificationCompat.PRIORITY_MAX,
                Destination.ShiftDetailDestination(),
                shiftId,
                notificationId
            )
            // The after-shift types open web views. getPendingIntent puts the dashboard beneath
            // them so Back leads into the app.
            NotificationType.ReminderToSubmitHours -> getNotification(
                type,
                title,
                message,
                CHANNEL_AFTER_SHIFT_RESOLUTION,
                NotificationCompat.PRIORITY_HIGH,
                Destination.SubmitHoursViewDestination(),
                shiftId,
                notificationId
            )
            NotificationType.ReportedAsNoShow -> getNotification(
                type,
                title,
                message,
                CHANNEL_AFTER_SHIFT_RESOLUTION,
                NotificationCompat.PRIORITY_HIGH,
                Destination.NoShowWebViewDestination(),
                shiftId,
                notificationId
            )

            else -> getNotification(
                type,
                title,
                message,
                CHANNEL_OTHER,
                NotificationCompat.PRIORITY_LOW,
                Destination.DashboardDestination(),
                shiftId,
                notificationId
            )
        }

        // Logged before posting, so an exception from notify does not suppress the event.
        logEvent(type.toString(), shiftId)

        // The single notification is always posted. The summary below is added on top of it, not
        // instead of it.
        notify(notificationId, notification)
        // With four stored messages after this send, the summary is posted; with three, only the
        // single notification shows.
        if (shouldGroupNotifications(type, availableShiftLines)) {
            val inboxStyle = NotificationCompat.InboxStyle()

            // Tapping the summary opens the claim-shifts tab, not one shift.
            val destination = MainActivity.get(context, CLAIM_SHIFTS_TAB)
                .setPackage(applicationContext.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val resultPendingIntent = TaskStackBuilder.create(this).run {
                // Drawn from the shared counter so this PendingIntent never reuses a code handed
                // out by getNotification.
                val requestCode =  pendingIntentCounter.getAndIncrement()
                addNextIntent(destination)
                getPendingIntent(requestCode, PendingIntent.FLAG_ONE_SHOT)
            }

            // The list already contains the current message, because it was appended before the
            // notification was built.
            for (line in availableShiftLines) {
                inboxStyle.addLine(line)
            }

            // Create a separate summary notification
            val deleteIntent = DeleteReceiver.getIntent(context, notificationId.toString(), true)
            // Request code 0 and no flags give every summary delete intent the same identity.
            // Android therefore returns the first matching PendingIntent instead of making a new
            // one.
            val deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0)

            // The builder comes from NotificationCache with the available-shift channel, the icon
            // and the title. Style, content intent and delete intent are then set on it.
            val summaryNotification = NotificationCache.getAvailableShiftSummaryBuilder(context, CHANNEL_AVAILABLE_SHIFT, smallIcon, context.getString(R.string.new_shifts_available))
                .setStyle(inboxStyle)
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(deletePendingIntent)

            // The fixed id makes each new summary replace the previous one in place.
            notify(SHIFT_AVAILABLE_SUMMARY_NOTIFICATION_ID, summaryNotification)
        }
    }

    /**
     * Only the three shift-available types can group, and only with more than three stored lines.
     * For example, LastMinuteShift with 4 lines returns true, while CancelledShift with 10 lines
     * returns false.
     */
    private fun shouldGroupNotifications(type: NotificationType, availableLines: List<String>): Boolean {
        var shouldGroup = type == NotificationType.ShiftAvailable || type == NotificationType.WaitlistShiftAvailable || type == NotificationType.LastMinuteShift
        shouldGroup = shouldGroup && (availableLines.size > 3)
        return shouldGroup
    }

    /**
     * Nothing is logged when Services.eventHandler is null. shiftId is added only when present.
     */
    private fun logEvent(type: String, shiftId: String?) {
        val event = Bundle().apply {
            putString("notificationType", type.toEventValue())
            if (shiftId != null) {
                putString("shiftId", shiftId.toEventValue())
            }
        }
        Services.eventHandler?.logEvent("Push_Received", event)
    }

    /**
     * Builds the tap target for a notification. Only the shift-detail branch uses every argument,
     * forwarding them to AvailableShiftReceiver.
     */
    private fun getIntent(
        destination: Destination,
        shiftId: String?,
        notificationId: Int,
        requestCode: Int,
        channel: String,
        title: String,
        message: String,
        type: NotificationType,
    ): Intent {
        // The when has no else branch because Destination is sealed. Adding a subclass makes this
        // fail to compile until it gets a branch.
        return when (destination) {
            is Destination.SubmitHoursViewDestination -> WebViewActivity.get(context, "WEB_SUBMIT_HOURS", null, shiftId, null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            is Destination.NoShowWebViewDestination -> WebViewActivity.get(context, "WEB_NO_SHOW", null, shiftId, null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            is Destination.ShiftDetailDestination -> {
                // The receiver gets PRIORITY_MAX whatever priority the notification itself was
                // posted with.
                AvailableShiftReceiver.getIntent(
                    context, notificationId, requestCode, channel,
                    smallIcon,
                    NotificationCompat.PRIORITY_MAX,
                    title,
                    message,
                    type,
                    shiftId)
            }

            is Destination.DashboardDestination -> {
                // The type name is passed to MainActivity along with the dashboard tab.
                MainActivity.get(context, DASHBOARD_TAB, type.toString())
                    .setPackage(applicationContext.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Shift detail becomes a broadcast and the dashboard a direct activity launch. The two
     * web-view destinations become a two-entry back stack with the dashboard below the web view.
     */
    private fun getPendingIntent(destination: Destination, intent: Intent, requestCode: Int): PendingIntent {
        return if (destination is Destination.DashboardDestination || destination is Destination.ShiftDetailDestination) {
            if (destination is Destination.ShiftDetailDestination) {
                PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT)
            } else {
                PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT)
            }
        }
        else {
            TaskStackBuilder.create(this).run {
                addNextIntent(MainActivity.get(context, DASHBOARD_TAB))
                addNextIntent(intent)
                // The non-null assertion throws if TaskStackBuilder returns no PendingIntent.
                getPendingIntent(requestCode, PendingIntent.FLAG_ONE_SHOT)!!
            }
        }
    }

    /**
     * One request code is shared by the intent extras and the PendingIntent, so a receiver can
     * match the two.
     */
    private fun getNotification(
        type: NotificationType,
        title: String,
        message: String,
        channel: String,
        priority: Int,
        destination: Destination,
        shiftId: String?,
        notificationId: Int,
    ): NotificationCompat.Builder {
        val requestCode =  pendingIntentCounter.getAndIncrement()
        val intent = getIntent(destination, shiftId, notificationId, requestCode, channel, title, message, type)
        val pendingIntent = getPendingIntent(destination, intent, requestCode)

        // setGroup uses the channel id, so notifications on the same channel are grouped together.
        // setAutoCancel removes the notification once it is tapped.
        return NotificationCompat.Builder(applicationContext, channel)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSmallIcon(smallIcon)
            .setPriority(priority)
            .setAutoCancel(true)
            .setGroup(channel)
    }

    /**
     * The builder is built only at post time, so callers can keep changing it until then.
     */
    fun notify(id: Int, notification: NotificationCompat.Builder) {
        manager.notify(id, notification.build())
    }

    /**
     * tag defaults to null, which matches notifications posted through notify above, since notify
     * posts without a tag.
     */
    fun cancelNotification(tag: String? = null, notificationId: Int) {
        manager.cancel(tag, notificationId)
    }

    /**
     * Clears every notification this app has posted, including the summary. The stored preferences
     * entries stay in place.
     */
    fun cancelAllNotifications() {
        manager.cancelAll()
    }

    companion object {
        const val paymentProcessingKey = "pay_processing"

        /**
         * Seeded with the current epoch seconds so request codes differ from those issued before a
         * process restart. It is shared by all instances.
         */
        private val pendingIntentCounter = AtomicInteger((System.currentTimeMillis() / 1000).toInt())
        /**
         * Also seeded from epoch seconds. Reducing modulo Int.MAX_VALUE keeps the value within Int
         * range before conversion.
         */
        private val notificationIdCounter = AtomicInteger((Date().time / 1000 % Int.MAX_VALUE).toInt())
        const val CHANNEL_AVAILABLE_SHIFT = "channelAvailableShift"
        const val CHANNEL_SHIFT_CHANGE = "channelShiftChange"
        const val CHANNEL_SHIFT_REMINDER = "channelShiftReminder"
        const val CHANNEL_AFTER_SHIFT_RESOLUTION = "channelAfterShiftResolution"
        const val CHANNEL_OTHER = "unknownType"
        const val BRAND_TRAINING_NOTIFICATION_ID = 9909
        const val OTHER_NOTIFICATION_ID = 9900
        const val SHIFT_AVAILABLE_NOTIFICATION_ID = 9901
        const val SHIFT_AVAILABLE_LAST_MINUTE_NOTIFICATION_ID = 9902
        /**
         * The only fixed id posted by this class. It belongs to the summary notification and so
         * never collides with the counter-based ids.
         */
        const val SHIFT_AVAILABLE_SUMMARY_NOTIFICATION_ID = 9000

        const val SHIFT_REMINDER_24_HR_ALERT_NOTIFICATION_ID = 9903
        const val SHIFT_REMINDER_2_HR_ALERT_NOTIFICATION_ID = 9904
        const val SHIFT_REMINDER_2_HR_ALERT_EXACT_NOTIFICATION_ID = 9905
        const val SHIFT_CANCELLED_NOTIFICATION_ID = 9906
        const val NO_SHOW_REPORTED_NOTIFICATION_ID = 9907
        const val SUBMIT_HOURS_NOTIFICATION_ID = 9908

        const val WAITLIST_SHIFT_AVAILABLE_NOTIFICATION_ID = 9910

        /**
         * Name of the preferences file read at construction and on every send.
         */
        const val KEY_NOTIFICATION_SHARED_PREFS = "key_notification_shared_prefs"
    }

    /**
     * Carries no data. Code here only checks the subclass type, so a fresh instance per call is
     * fine.
     */
    sealed class Destination {
        class ShiftDetailDestination: Destination()
        class NoShowWebViewDestination: Destination()
        class SubmitHoursViewDestination: Destination()
        class DashboardDestination: Destination()
    }
}
