package co.sytario.work.app.services.announcements.api

/**
 * ApiAnnouncementService emits only Success; failed requests surface as an empty list.
 */
sealed class AnnouncementResult {
    data class Success(val announcements: List<Announcement>) : AnnouncementResult()
    data class Error(val reason: String?) : AnnouncementResult()
}
