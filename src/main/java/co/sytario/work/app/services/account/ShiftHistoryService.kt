/*
 * Fetches one page of shift history over HTTP and publishes the outcome on a shared subject
 * instead of returning it. Callers subscribe to shiftHistoryResults first, then call
 * getShiftHistory; a PublishSubject does not replay, so pages finishing before subscription are
 * lost. Each result echoes its index and pageSize so subscribers can tell overlapping page
 * requests apart. The request runs on the computation scheduler and results arrive on the Android
 * main thread.
 */
package co.sytario.work.app.services.account

import co.sytario.work.app.services.Services

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

class ShiftHistoryService(val retrofit: Retrofit): IShiftHistoryService {

    private interface SnagWorkMpi {
        @GET("v1/shifts/history")
        fun getShiftHistory(@Header("Authorization") authToken: String,
                            @Query("StartIndex") index: Int,
                            @Query("Count") pageSize: Int): Single<Result<ShiftHistoryListResponse>>
    }

    private val mpi = retrofit.create(SnagWorkMpi::class.java)
    /**
     * Hot and shared by every request made through this instance, so results from several pages
     * interleave on one stream.
     */
    private val shiftHistoryResults = PublishSubject.create<ShiftHistoryServiceResult>()

    override fun getShiftHistory(index: Int, pageSize: Int) {

        mpi.getShiftHistory("Bearer ${Services.authenticationCoordinator?.authenticationIdAndToken?.authToken}", index = index, pageSize = pageSize)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result.isError || result.response() == null) {
                    // Transport failures and a missing response both collapse into the same Error
                    // with no cause attached.
                    shiftHistoryResults.onNext(ShiftHistoryServiceResult.Error(index = index, pageSize = pageSize))
                }
                else {
                    val response = result.response()
                    val content = response?.body()

                    // A non-2xx status or an empty body is also an Error, so Success always
                    // carries non-null content.
                    if (content == null || response?.isSuccessful == false) {
                        shiftHistoryResults.onNext(ShiftHistoryServiceResult.Error(index = index, pageSize = pageSize))
                    }
                    else {
                        shiftHistoryResults.onNext(ShiftHistoryServiceResult.Success(content = content, index = index, pageSize = pageSize))
                    }
                }
            }
    }

    override fun shiftHistoryResults(): Observable<ShiftHistoryServiceResult> {
        return shiftHistoryResults
    }
}
