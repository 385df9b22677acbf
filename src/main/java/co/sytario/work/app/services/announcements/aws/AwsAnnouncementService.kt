/*
 * Fetches announcements from a URL read from remote config and keeps track of which ones have been
 * seen. A fetch runs the Retrofit call off the main thread and pushes a Success or Error result
 * into a PublishSubject, which callers observe through announcements(). Seen IDs are kept as a
 * string set in a private SharedPreferences file, apart from the fetch path.
 */
package co.sytario.work.app.services.announcements.aws

import android.content.Context

import co.sytario.work.app.services.startup.RemoteConfig

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Url

class AwsAnnouncementService(context: Context, val retrofit: Retrofit) : IAwsAnnouncementService {
    val KEY_SEEN_ANNOUNCEMENTS = "key_seen_announcements"
    val KEY_ANNOUNCEMENTS_SHARED_PREFS = "key_announcements_shared_prefs"

    /**
     * PublishSubject replays nothing, so callers must subscribe to announcements() before calling
     * getAnnouncements() or they miss the result.
     */
    private val announcements = PublishSubject.create<InAppMessagesResult>()
    private val sharedPrefs = context.getSharedPreferences(KEY_ANNOUNCEMENTS_SHARED_PREFS, Context.MODE_PRIVATE)
    private val announcementService: AnnouncementNetworkService = retrofit.create(AnnouncementNetworkService::class.java)

    override fun getAnnouncements() {
        val url = RemoteConfig.getString("s_announcements_url")

        // Result wraps network failures as isError instead of an Rx error, so this subscriber
        // handles every outcome itself.
        announcementService.getAnnouncements(url).subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread()).subscribe { it ->
                if (it.isError || it.response() == null) announcements.onNext(InAppMessagesResult.Error())
                else {
                    // body() is null for non-2xx responses, so those also end as Error.
                    val res = it.response()?.body()
                    if (res != null) {
                        announcements.onNext(InAppMessagesResult.Success(res))
                    } else announcements.onNext(InAppMessagesResult.Error())
                }
            }
    }

    override fun getSeenAnnouncements(): Set<String> {
        return sharedPrefs.getStringSet(KEY_SEEN_ANNOUNCEMENTS, emptySet()) as Set<String>
    }

    override fun announcements(): Observable<InAppMessagesResult> {
        return this.announcements
    }

    override fun announcementSeen(id: String) {
        // Copied first because the set returned by getStringSet must not be changed in place.
        val announcements = getSeenAnnouncements().toMutableSet()
        announcements.add(id)
        sharedPrefs.edit().putStringSet(KEY_SEEN_ANNOUNCEMENTS, announcements).apply()
    }

    override fun clearSeenAnnouncements() {
        // Clears the whole preferences file, which here holds only the seen-ID set.
        sharedPrefs.edit().clear().apply()
    }


    private interface AnnouncementNetworkService {
        @GET
        fun getAnnouncements(@Url url: String): Single<Result<AnnouncementList>>
    }
}
