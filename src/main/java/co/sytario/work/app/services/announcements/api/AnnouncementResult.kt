package co.sytario.work.app.services.announcements.api

/**
 * ApiAnnouncementService emits Success with the fetched list, or Error when the fetch fails.
 */
sealed class AnnouncementResult {
    data class Success(val announcements: List<Announcement>) : AnnouncementResult()
    data class Error(val reason: String?) : AnnouncementResult()
}
