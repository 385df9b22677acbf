/*
 * List helpers for announcements: interval filtering against stored copies, base URL prefixing,
 * and conversion from AwsAnnouncement.
 */
package co.sytario.work.app.services.announcements

import co.sytario.work.app.services.announcements.api.Announcement
import co.sytario.work.app.services.announcements.aws.AwsAnnouncement
import co.sytario.work.app.services.startup.RemoteConfig

import java.util.Date

internal fun List<Announcement>.filterByDiskInterval(onDiskAnnouncements: Array<Announcement>): List<Announcement> {
    return this.filter { fromApi ->
        val onDisk = onDiskAnnouncements.firstOrNull { it.id == fromApi.id }
        // An announcement with no stored copy always passes.
        if (onDisk == null) {
            true
        } else {
            // minutes since the announcement was last shown
            val timeSinceLastSeen = onDisk.timeShown?.let { Date().time.minus(it).div(1000).div(60) } ?: Long.MAX_VALUE
            // A stored announcement with a null interval is dropped.
            return@filter fromApi.interval?.let {
                return@let timeSinceLastSeen >= it
            } ?: false
        }
    }
}

internal fun List<Announcement>.addBaseUrls(): List<Announcement> {
    return this.map {
        // Prepends the remote config s_aws_base_url value to each url and keeps the other fields.
        Announcement(it.id, RemoteConfig.getString("s_aws_base_url") + it.url, it.interval, it.timeShown)
    }
}

internal fun List<AwsAnnouncement>.toApiAnnouncements(): List<Announcement> {
    return this.map { Announcement(id = it.id, url = it.url, interval = null, timeShown = null) }
}
