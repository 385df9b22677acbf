/*
 * Fetches announcements over Retrofit, merges them into a copy kept as JSON in private
 * SharedPreferences, and publishes results on a PublishSubject. getAnnouncements prefixes base
 * URLs, writes the merged list, then emits the fetched list filtered by each stored entry's
 * interval and shown time. markAnnouncementShown stamps the current time on the stored entry, and
 * later fetches keep that time, so the interval counts from that moment. Because a PublishSubject
 * does not replay, only subscribers attached before a fetch completes receive its result.
 */
package co.sytario.work.app.services.announcements.api

import android.content.Context

import co.sytario.work.app.services.Network
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.announcements.addBaseUrls
import co.sytario.work.app.services.announcements.filterByDiskInterval

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.util.Date

import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header

internal class ApiAnnouncementService(context: Context) : IAnnouncementService {

    private val keyMpiSharedPrefs = "key_mpi_announcements_shared_prefs"
    private val keyShowAnnouncements = "key_mpi_seen_announcements"

    private val announcements = PublishSubject.create<AnnouncementResult>()
    private val sharedPrefs = context.getSharedPreferences(keyMpiSharedPrefs, Context.MODE_PRIVATE)
    private val mpi = Network.retrofit.create(Mpi::class.java)

    override fun announcements(): Observable<AnnouncementResult> {
        return announcements
    }

    override fun clearShownAnnouncements() {
        // Removes every key in this preferences file, dropping all stored shown times.
        sharedPrefs.edit().clear().apply()
    }

    override fun getAnnouncements() {
        val token = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken

        mpi.getAnnouncements("Bearer $token")
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map { result ->
                    val content = result.response()?.body()
                    // The error body is read before the success check. Its text, or else the
                    // transport error message, becomes the IOException message that reaches
                    // subscribers as Error.
                    val error = result.response()?.errorBody()?.string()

                    // A failed fetch (no response, a missing body or a non-success status) ends in
                    // Error and leaves the stored list and its shown times alone.
                    if (content != null && result.response()?.isSuccessful == true) {
                        content.content.announcements.addBaseUrls()
                    } else {
                        throw IOException(error ?: result.error()?.message)
                    }
                }
                .subscribe({  apiList ->
                    val onDisk = getAnnouncementsOnDisk()
                    val newDisk = mutableListOf<Announcement>()

                    apiList.forEach { announcement ->
                        val index = onDisk.indexOf(announcement)
                        if (index != -1) {
                            // api: update interval
                            newDisk.add(Announcement(announcement.id, announcement.url, announcement.interval, onDisk[index].timeShown))
                        } else {
                            // unique from api: add to disk
                            newDisk.add(announcement)
                        }
                    }

                    // on disk and still offered by the api, but not yet kept
                    onDisk.forEach { announcement ->
                        if (apiList.contains(announcement) && !newDisk.contains(announcement))
                            newDisk.add(announcement)
                    }

                    // newDisk holds only fetched ids, so stored entries the API no longer returns
                    // are dropped. apply updates the in-memory preferences at once, so the re-read
                    // that follows sees newDisk.
                    sharedPrefs.edit().putString(keyShowAnnouncements, Gson().toJson(newDisk)).apply()
                    // filter from api by disk interval
                    announcements.onNext(AnnouncementResult.Success(apiList.filterByDiskInterval(getAnnouncementsOnDisk())))
                }, { announcements.onNext(AnnouncementResult.Error(it.message)) })
    }

    override fun getAnnouncementsOnDisk(): Array<Announcement> {
        val json = sharedPrefs.getString(keyShowAnnouncements, "")

        // Missing or empty stored text, or text Gson cannot parse, yields an empty array rather
        // than an error.
        return if (!json.isNullOrEmpty()) {
            try {
                Gson().fromJson(sharedPrefs.getString(keyShowAnnouncements, ""), Array<Announcement>::class.java)
            } catch (e: JsonSyntaxException) {
                arrayOf()
            }
        } else {
            arrayOf()
        }
    }

    override fun markAnnouncementShown(id: String) {
        val announcements = getAnnouncementsOnDisk().toMutableList()

        // Only entries whose id matches get the current epoch milliseconds as their shown time. An
        // unknown id leaves the list unchanged but still rewrites it.
        for (announcement in announcements.withIndex()) {
            if (announcement.value.id == id) {
                announcements[announcement.index] = Announcement(id, announcement.value.url, announcement.value.interval, Date().time)
            }
        }

        sharedPrefs.edit().putString(keyShowAnnouncements, Gson().toJson(announcements)).apply()
    }

    /**
     * Result wraps both HTTP responses and transport failures, so failures reach the map step
     * instead of failing the Single.
     */
    private interface Mpi {
        @GET("v1/WorkUsers/Announcements")
        fun getAnnouncements(@Header("Authorization") authToken: String): Single<Result<AnnouncementResponse>>
    }
}
