package co.sytario.work.app.services.announcements.api

import io.reactivex.Observable

/**
 * A service that knows about [Announcement] objects.
 */
interface IAnnouncementService {
    /**
     * Clears the announcements saved to disk
     */
    fun clearShownAnnouncements()

    /**
     * An [Observable] that notifies all new announcement results that become available.
     *
     * @return An [Observable] of announcement results.
     */
    fun announcements(): Observable<AnnouncementResult>

    /**
     * Fetch the latest announcements from our server.
     */
    fun getAnnouncements()

    /**
     * Retrieves the announcements saved to disk
     *
     * @return current list of disk persisted announcements
     */
    fun getAnnouncementsOnDisk(): Array<Announcement>

    /**
     * Updates an announcement's timeShown property to the current time
     *
     * @param id target announcement ID
     */
    fun markAnnouncementShown(id: String)
}
