/*
 * Holds one summary builder for the available-shifts notification group, created on the first call
 * and handed back on every later call.
 */
package co.sytario.work.app.services.notifications

import android.content.Context

import androidx.core.app.NotificationCompat

import co.sytario.work.app.R

object NotificationCache {
    fun getAvailableShiftSummaryBuilder(
        context: Context,
        channelId: String,
        smallIcon: Int,
        subtitle: String
    ): NotificationCompat.Builder {
        // Only the first call's channel, icon and subtitle take effect; later arguments are
        // ignored and callers share one mutable builder.
        return if (availableShiftSummaryBuilder == null) {
            NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.available_shifts))
                .setAutoCancel(true)
                .setGroup(channelId)
                .setGroupSummary(true)
                .setSmallIcon(smallIcon)
                .setContentText(subtitle)
                .also {
                    availableShiftSummaryBuilder = it
                }
        } else {
            availableShiftSummaryBuilder!!
        }
    }

    /**
     * Null until first use, then kept for the life of the process.
     */
    private var availableShiftSummaryBuilder: NotificationCompat.Builder? = null
}
