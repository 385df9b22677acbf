/*
 * Fetches the shifts for one calendar day and publishes the result on a shared stream. The
 * requested Date is turned into start and end bounds of that day, sent with the matches flag and
 * the current bearer token. Every completed request emits Success or Error tagged with the Date
 * the caller passed. Callers subscribe to dailyAvailableShifts() before calling
 * getDailyAvailableShifts(), because the PublishSubject does not replay.
 */
package co.sytario.work.app.services.shifts.available

import co.sytario.work.app.extensions.advanceToDaysEnd
import co.sytario.work.app.extensions.formatForMpiRequest
import co.sytario.work.app.extensions.revertToMidnight
import co.sytario.work.app.services.NETWORK_TIMEOUT_MS
import co.sytario.work.app.services.Network
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.shifts.DailyAvailableShiftServiceResult
import co.sytario.work.app.services.shifts.IDailyAvailableShiftService
import co.sytario.work.app.services.shifts.LegacyAvailableShiftListContent
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.TimeUnit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

class DailyAvailableShiftService : IDailyAvailableShiftService {
    /**
     * Uses the shared Network.retrofit instead of an injected one.
     */
    private val mpi: SnagWorkMpi = Network.retrofit.create(SnagWorkMpi::class.java)
    private val dailyAvailableShifts: PublishSubject<DailyAvailableShiftServiceResult> = PublishSubject.create()

    override fun dailyAvailableShifts(): Observable<DailyAvailableShiftServiceResult> = dailyAvailableShifts

    override fun getDailyAvailableShifts(date: Date, showOnlyMatches: Boolean) {
        // Both bounds come from the same input date, so the range covers that day only.
        val startDate = date.revertToMidnight().formatForMpiRequest()
        val endDate = date.advanceToDaysEnd().formatForMpiRequest()

        val authenticationCoordinator = Services.authenticationCoordinator
        val authToken = authenticationCoordinator?.authenticationIdAndToken?.authToken

        // A timeout raises onError and is reported as Error by the second handler.
        mpi.getAvailableShifts("Bearer $authToken", startDate, endDate, showOnlyMatches)
            .subscribeOn(Schedulers.computation())
            .timeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .subscribe({
                // Success requires no transport error, a response, a parsed body and a 2xx status.
                if (!it.isError && it.response() != null && it?.response()?.body() != null && it?.response()?.isSuccessful!!) {
                    val result = it.response()?.body()
                    if (result != null) {
                        val shifts = result.shifts
                        if (shifts != null) {
                            // The original date is echoed, not the midnight-adjusted one, so
                            // consumers can match it to their request.
                            dailyAvailableShifts.onNext(DailyAvailableShiftServiceResult.Success(date, shifts))
                        } else {
                            // A null shift list becomes an empty Success, not an Error.
                            dailyAvailableShifts.onNext(DailyAvailableShiftServiceResult.Success(date, listOf()))
                        }
                    }
                } else {
                    // Non-2xx statuses, transport failures and missing bodies all collapse into
                    // the same Error for the date.
                    dailyAvailableShifts.onNext(DailyAvailableShiftServiceResult.Error(date))
                }
            }, {
                // Exceptions and timeouts report Error for the same date.
                dailyAvailableShifts.onNext(DailyAvailableShiftServiceResult.Error(date))
            })
    }

    private interface SnagWorkMpi {
        /**
         * This older endpoint filters by a date range, not by pages.
         */
        @GET("v1/shifts")
        fun getAvailableShifts(@Header("Authorization") authToken: String,
                               @Query("StartDate") startDate: String,
                               @Query("EndDate") endDate: String,
                               @Query("FilterByMatched") filterByMatched: Boolean): Single<Result<LegacyAvailableShiftListContent>>
    }
}
