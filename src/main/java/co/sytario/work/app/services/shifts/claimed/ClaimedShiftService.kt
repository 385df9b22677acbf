/*
 * Fetches claimed shifts over HTTP with the bearer token from the authentication coordinator: all
 * of them, one day's, or a seven-day window. Results are pushed onto one of three hot streams
 * instead of being returned. Callers subscribe to dailyClaimedShifts, weeklyClaimedShifts or
 * allClaimedShifts first, then call the matching get method. Each call fires one request whose
 * Success or Error lands on that stream, so a result emitted before anyone subscribes is lost.
 * Every failure path, timeouts included, becomes an Error value, so the streams are never
 * terminated here.
 */
package co.sytario.work.app.services.shifts.claimed

import co.sytario.work.app.extensions.addDays
import co.sytario.work.app.extensions.advanceToDaysEnd
import co.sytario.work.app.extensions.formatForMpiRequest
import co.sytario.work.app.extensions.revertToMidnight
import co.sytario.work.app.services.NETWORK_TIMEOUT_MS
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.shifts.AllClaimedShiftServiceResult
import co.sytario.work.app.services.shifts.ClaimedShiftList
import co.sytario.work.app.services.shifts.DailyClaimedShiftServiceResult
import co.sytario.work.app.services.shifts.IClaimedShiftService
import co.sytario.work.app.services.shifts.WeeklyClaimedShiftServiceResult

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

class ClaimedShiftService(retrofit: Retrofit) : IClaimedShiftService {

    /**
     * Both calls hit the same endpoint, and the dated one only adds StartDate and EndDate query
     * parameters. Wrapping in Result delivers transport failures as values with isError set rather
     * than through onError.
     */
    private interface SnagWorkMpi {
        @GET("v1/shifts/claimed")
        fun getAllClaimedShifts(@Header("Authorization") authToken: String): Single<Result<ClaimedShiftList>>

        @GET("v1/shifts/claimed")
        fun getClaimedShiftsWithin(@Header("Authorization") authToken: String, @Query("StartDate") startDate: String, @Query("EndDate") endDate: String): Single<Result<ClaimedShiftList>>
    }

    private val mpi = retrofit.create(SnagWorkMpi::class.java)

    /**
     * Serialized because several requests can finish on different computation threads and call
     * onNext at once. A PublishSubject keeps no history, so only current subscribers see each
     * result.
     */
    private val dailyClaimedShifts = PublishSubject.create<DailyClaimedShiftServiceResult>().toSerialized()
    override fun dailyClaimedShifts(): Observable<DailyClaimedShiftServiceResult> {
        return dailyClaimedShifts
    }

    private val weeklyClaimedShifts = PublishSubject.create<WeeklyClaimedShiftServiceResult>().toSerialized()
    override fun weeklyClaimedShifts(): Observable<WeeklyClaimedShiftServiceResult> {
        return weeklyClaimedShifts
    }

    private val allClaimedShifts = PublishSubject.create<AllClaimedShiftServiceResult>().toSerialized()
    override fun allClaimedShifts(): Observable<AllClaimedShiftServiceResult> {
        return allClaimedShifts
    }

    /**
     * The outcome goes to allClaimedShifts as Success with the shift list and total, or as Error.
     * Overlapping calls each emit their own result in completion order.
     */
    override fun getAllClaimedShifts() {
        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        mpi.getAllClaimedShifts("Bearer $authToken")
            .subscribeOn(Schedulers.computation())
            .timeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .subscribe(
                {
                    // isError covers transport failures such as no connection, where no HTTP
                    // response exists at all.
                    if (it.isError || it.response() == null) {
                        allClaimedShifts.onNext(AllClaimedShiftServiceResult.Error())
                        return@subscribe
                    }

                    val response = it.response()

                    // Drain the error body, if any
                    response?.errorBody()?.string()
                    val content = response?.body()
                    // A non-2xx status and a null body both count as failure, since a successful
                    // status alone does not guarantee a body.
                    if (content == null || !response.isSuccessful) {
                        allClaimedShifts.onNext(AllClaimedShiftServiceResult.Error())
                        return@subscribe
                    }

                    allClaimedShifts.onNext(AllClaimedShiftServiceResult.Success(content.content.shifts, content.content.total))
                },
                {
                    allClaimedShifts.onNext(AllClaimedShiftServiceResult.Error())
                }
            )
    }

    /**
     * Both result types carry the caller's date unchanged rather than the normalized bounds, so
     * subscribers can match a result to the day they asked for.
     */
    override fun getClaimedShiftsForDay(date: Date) {
        val startOfDay = date.revertToMidnight()
        val endOfDay = date.advanceToDaysEnd()

        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        mpi.getClaimedShiftsWithin("Bearer $authToken", startOfDay.formatForMpiRequest(), endOfDay.formatForMpiRequest())
            .subscribeOn(Schedulers.computation())
            .timeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .subscribe(
                {
                    // Same failure rules as getAllClaimedShifts, except the error body is not read
                    // here.
                    if (it.isError || it.response() == null) {
                        dailyClaimedShifts.onNext(DailyClaimedShiftServiceResult.Error(date))
                        return@subscribe
                    }

                    val response = it.response()
                    val content = response?.body()
                    if (content == null || !response.isSuccessful) {
                        dailyClaimedShifts.onNext(DailyClaimedShiftServiceResult.Error(date))
                        return@subscribe
                    }

                    dailyClaimedShifts.onNext(DailyClaimedShiftServiceResult.Success(date, content.content.shifts, content.content.total))
                },
                {
                    dailyClaimedShifts.onNext(DailyClaimedShiftServiceResult.Error(date))
                }
            )
    }

    override fun getClaimedShiftsForWeek(startDate: Date) {
        val startOfWeek = startDate.revertToMidnight()
        // Adding six days before moving to the day's end gives a seven-day window counting both
        // ends, e.g. a start on the 1st ends at the close of the 7th.
        val endOfWeek = startDate.addDays(6).advanceToDaysEnd()

        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        mpi.getClaimedShiftsWithin("Bearer $authToken", startOfWeek.formatForMpiRequest(), endOfWeek.formatForMpiRequest())
            .subscribeOn(Schedulers.computation())
            .timeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .subscribe(
                {
                    if (it.isError || it.response() == null) {
                        weeklyClaimedShifts.onNext(WeeklyClaimedShiftServiceResult.Error(startDate))
                        return@subscribe
                    }

                    val response = it.response()
                    val content = response?.body()
                    if (content == null || !response.isSuccessful) {
                        weeklyClaimedShifts.onNext(WeeklyClaimedShiftServiceResult.Error(startDate))
                        return@subscribe
                    }

                    weeklyClaimedShifts.onNext(WeeklyClaimedShiftServiceResult.Success(startDate, content.content.shifts, content.content.total))
                },
                {
                    weeklyClaimedShifts.onNext(WeeklyClaimedShiftServiceResult.Error(startDate))
                }
            )
    }
}
