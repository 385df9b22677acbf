/*
 * Requests a page of available shifts from the server and publishes the outcome on a shared stream
 * instead of returning it. A caller subscribes to availableShifts() and then calls
 * getAvailableShifts(). The selected filters are reduced to two flags, and the auth token is read
 * from Services when the call is made. Each request ends in one Success or Error carrying the
 * requested pageIndex. That index lets the consumer tie the result back to the page it asked for.
 */
package co.sytario.work.app.services.shifts.available

import co.sytario.work.app.services.NETWORK_TIMEOUT_MS
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.shifts.AvailableShiftResult
import co.sytario.work.app.services.shifts.AvailableShiftServiceResult
import co.sytario.work.app.services.shifts.IAvailableShiftService
import co.sytario.work.app.views.availableshiftlist.FilterItem
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

class AvailableShiftService(retrofit: Retrofit) : IAvailableShiftService {
    /**
     * Retrofit builds the implementation of the private interface, so the base URL and converters
     * come from the injected Retrofit instance.
     */
    private val mpi: SnagWorkMpi = retrofit.create(SnagWorkMpi::class.java)
    /**
     * One PublishSubject is shared by every request, so it does not replay. Results emitted before
     * anyone subscribes are lost, and overlapping requests arrive in completion order.
     */
    private val availableShiftsResults: PublishSubject<AvailableShiftServiceResult> = PublishSubject.create()

    override fun availableShifts(): Observable<AvailableShiftServiceResult> = availableShiftsResults

    override fun getAvailableShifts(
        filterList: List<FilterItem>,
        pageIndex: Int,
        totalItems: Int,
        excludeShiftIds: List<String>,
        locationId: String?) {
        // A filter counts only when an item has that type and is selected. An empty list or a
        // missing type gives false.
        val includeFilled = filterList.firstOrNull { it.type == "INCLUDE_FILLED" && it.isSelected } != null
        val matchAvailability = filterList.firstOrNull { it.type == "MATCH_AVAILABILITY" && it.isSelected } != null
        val authenticationCoordinator = Services.authenticationCoordinator
        // If the coordinator or its id-and-token is null, the template below produces the header
        // text "Bearer null".
        val authToken = authenticationCoordinator?.authenticationIdAndToken?.authToken

        // A timeout turns into onError, so it reaches the second handler. Results are emitted on a
        // background thread, and UI consumers must switch threads themselves.
        mpi.getAvailableShiftList("Bearer $authToken", excludeShiftIds, matchAvailability, includeFilled, locationId)
            .subscribeOn(Schedulers.computation())
            .timeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .subscribe(
                {
                    // In Retrofit's Result wrapper, isError marks a transport failure, and
                    // response() is then null.
                    if (!it.isError && it.response() != null) {
                        val result = it?.response()?.body()
                        // errorBody() is present only for non-2xx responses, so a successful
                        // response yields an empty string here.
                        val errorBody = it.response()?.errorBody()?.string() ?: ""
                        if (result != null && errorBody.isEmpty()) {
                            val shifts = result.content.shifts
                            if (shifts != null) {
                                // totalItems is a running count. With 20 already shown and 15
                                // returned, Success carries 35.
                                availableShiftsResults.onNext(AvailableShiftServiceResult.Success(
                                    shifts, result.content.filterLocations, pageIndex, totalItems + shifts.size,
                                    result.content.isPrivateOnly(), locationId))
                            } else {
                                // A null shift list is treated as an empty page, and the running
                                // count stays unchanged.
                                availableShiftsResults.onNext(AvailableShiftServiceResult.Success(listOf(), result.content.filterLocations, pageIndex, totalItems,
                                        result.content.isPrivateOnly(), locationId))
                            }
                        } else {
                            // A non-2xx response, or a missing body, forwards the server's error
                            // text.
                            availableShiftsResults.onNext(AvailableShiftServiceResult.Error(errorBody, pageIndex))
                        }
                    } else {
                        availableShiftsResults.onNext(AvailableShiftServiceResult.Error(pageIndex = pageIndex))
                    }
                },
                {
                    // Exceptions thrown during the request, including the timeout, end here.
                    availableShiftsResults.onNext(AvailableShiftServiceResult.Error(pageIndex = pageIndex))
                }
            )
    }

    private interface SnagWorkMpi {
        /**
         * Retrofit sends one ExcludeShiftIds parameter per list element and leaves out LocationId
         * when it is null.
         */
        @GET("v2/shifts")
        fun getAvailableShiftList(@Header("Authorization") authToken: String,
                                  @Query("ExcludeShiftIds") excludeShiftIds: List<String>,
                                  @Query("FilterByMatched") filterByMatched: Boolean,
                                  @Query("IncludeFilled") includeFilled: Boolean,
                                  @Query("LocationId") locationId: String?): Single<Result<AvailableShiftResult>>
    }
}
