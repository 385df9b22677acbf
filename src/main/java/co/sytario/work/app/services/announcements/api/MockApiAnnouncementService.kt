package co.sytario.work.app.services.announcements.api

import android.content.Context

import co.sytario.work.app.services.announcements.addBaseUrls
import co.sytario.work.app.services.announcements.filterByDiskInterval

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.reactivex.subjects.PublishSubject

import java.util.Date

/**
 * Serves a fixed stub list instead of calling a server. It keeps each announcement's time shown in
 * its own preferences file, under keys apart from the real service.
 */
class MockApiAnnouncementService(context: Context) : IAnnouncementService {
    private val keyMpiSharedPrefs = "key_mpi_announcements_shared_prefs_mock"
    private val keyShowAnnouncements = "key_mpi_seen_announcements_mock"

    private val sharedPrefs = context.getSharedPreferences(keyMpiSharedPrefs, Context.MODE_PRIVATE)
    /**
     * A PublishSubject replays nothing, and getAnnouncements emits synchronously. Subscribe
     * through announcements() before calling it, or the result is lost.
     */
    private val announcements = PublishSubject.create<AnnouncementResult>()

    private val stubList: List<Announcement> = listOf(
        Announcement(
            id = "id",
            url = "announcements/a1.html",
            interval = 1L,
            null
        )
    )

    /**
     * Merges the stub list with the stored list, writes the merge, then filters against a fresh
     * read. SharedPreferences apply() updates memory at once, so that read already sees the merge.
     */
    override fun getAnnouncements() {
        val announcementStatusOnServer = stubList.addBaseUrls()
        val announcementOnDisk = getAnnouncementsOnDisk()
        val announcementsWithTimeShown: MutableList<Announcement> = mutableListOf()

        // loop through all the announcements from the backend and properly set the time seen while
        // maintaining backend changes to urls.
        announcementStatusOnServer.forEach { announcement ->
            val announcementStatusOnDiskIndex = announcementOnDisk.indexOf(announcement)
            // announcement is not in our local store yet
            if (announcementStatusOnDiskIndex == -1) {
                // A new entry is stored with the timeShown it came with (null for the stub), so it
                // counts as never shown.
                announcementsWithTimeShown.add(announcement)
            } else {
                // we have seen this announcement previously; it needs its time seen updated
                // from the local store whilst persisting the url from the server
                announcementsWithTimeShown.add(
                    Announcement(
                        id = announcement.id,
                        url = announcement.url,
                        interval = announcement.interval,
                        timeShown = announcementOnDisk[announcementStatusOnDiskIndex].timeShown
                    )
                )
            }
        }

        // keep locally stored announcements that are still on the server's list
        announcementOnDisk.forEach { storedAnnouncement ->
            if (announcementStatusOnServer.contains(storedAnnouncement)) {
                // The containment check stops a stored entry that equals a merged one from being
                // stored twice.
                if (!announcementsWithTimeShown.contains(storedAnnouncement))
                    announcementsWithTimeShown.add(storedAnnouncement)
            }
        }

        // persist the merged list of announcements
        sharedPrefs.edit().putString(keyShowAnnouncements, Gson().toJson(announcementsWithTimeShown))
            .apply()


        // emit the server's announcements, filtered by the interval since they were last shown
        announcements.onNext(
            AnnouncementResult.Success(
                announcementStatusOnServer.filterByDiskInterval(
                    onDiskAnnouncements = getAnnouncementsOnDisk()
                )
            )
        )
    }

    /**
     * Empty results come from nothing stored yet, an empty stored value, or unparseable JSON. None
     * of them throw.
     */
    override fun getAnnouncementsOnDisk(): Array<Announcement> {
        val json = sharedPrefs.getString(keyShowAnnouncements, "")
        return if (json!!.isNotEmpty())
            try {
                Gson().fromJson(sharedPrefs.getString(keyShowAnnouncements, ""), Array<Announcement>::class.java)
            } catch (e: JsonSyntaxException) {
                arrayOf<Announcement>()
            }
        else arrayOf<Announcement>()
    }

    /**
     * Stamps every stored entry with this id with the current epoch milliseconds. An id not yet
     * stored by getAnnouncements is ignored, but the list is still rewritten.
     */
    override fun markAnnouncementShown(id: String) {
        val announcementsOnDisk = getAnnouncementsOnDisk().toMutableList()

        for (i in announcementsOnDisk.withIndex()) {
            if (i.value.id == id)
                announcementsOnDisk[i.index] =
                    Announcement(id = id, url = i.value.url, interval = i.value.interval, timeShown = Date().time)
        }
        // write the updated list back to disk
        sharedPrefs.edit().putString(keyShowAnnouncements, Gson().toJson(announcementsOnDisk.toList()))
            .apply()
    }

    override fun announcements(): io.reactivex.Observable<AnnouncementResult> {
       return announcements
    }

    override fun clearShownAnnouncements() {
        // Clears the whole preferences file, not only the seen key.
        sharedPrefs.edit().clear().apply()
    }

}
