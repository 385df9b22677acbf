/*
 * Contract for fetching announcements into a stream and recording seen announcement IDs.
 */
package co.sytario.work.app.services.announcements.aws

import io.reactivex.Observable

interface IAwsAnnouncementService {

    fun getAnnouncements()
    fun getSeenAnnouncements(): Set<String>
    fun announcements(): Observable<InAppMessagesResult>
    fun announcementSeen(id: String)
    fun clearSeenAnnouncements()
}
