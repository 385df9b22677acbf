/*
 * Sealed announcement states: Hidden carries no data, while Shown and ShowAnnouncements each hold
 * a set, so duplicate announcements collapse.
 */
package co.sytario.work.app.views.main.models

import co.sytario.work.app.services.announcements.api.Announcement

sealed class AnnouncementState {
    class Hidden : AnnouncementState()
    data class Shown(val announcements: Set<Announcement>) : AnnouncementState()
    data class ShowAnnouncements(val announcements: Set<Announcement>) : AnnouncementState()
}
