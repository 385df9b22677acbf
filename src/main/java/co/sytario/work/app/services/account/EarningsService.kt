/*
 * Fetches the user's earnings totals over Retrofit and reports each outcome on a stream instead of
 * returning it. A caller subscribes to earningsResults() first, then calls getEarnings(). The
 * request runs on the computation scheduler, and its outcome arrives on the main thread as a
 * Success holding the EarningsData or as an Error. Because the subject is a PublishSubject, a
 * subscriber that arrives after a result was pushed misses it.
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

class EarningsService(val retrofit: Retrofit): IEarningsService {

    private interface SnagWorkMpi {
        @GET("v1/workusers/earnings")
        fun getEarnings(@Header("Authorization") authToken: String): Single<Result<EarningsResponse>>
    }

    data class EarningsResponse(val content: EarningsData?)

    private val mpi = retrofit.create(SnagWorkMpi::class.java)
    private val earningsResults = PublishSubject.create<EarningsServiceResult>()

    /**
     * Each call pushes one Success or Error to earningsResults.
     */
    override fun getEarnings() {
        mpi.getEarnings("Bearer ${Services.authenticationCoordinator?.authenticationIdAndToken?.authToken}")
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val response = result.response()
                val content = response?.body()?.content
                // A Success needs all three: no transport error, a 2xx response, and a body whose
                // content is not null, so a 200 with null content still becomes an Error.
                if (!result.isError && response?.isSuccessful == true && content != null) {
                    earningsResults.onNext(EarningsServiceResult.Success(content))
                } else {
                    earningsResults.onNext(EarningsServiceResult.Error())
                }
            }, {
                // Stream errors are turned into an Error value rather than passed to the subject,
                // so the subject never terminates and later calls still deliver.
                earningsResults.onNext(EarningsServiceResult.Error())
            })
    }

    override fun earningsResults(): Observable<EarningsServiceResult> = earningsResults
}
