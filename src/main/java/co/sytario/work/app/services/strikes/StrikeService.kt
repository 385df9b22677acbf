/*
 * Sends a strike reaction as an authorized PUT and turns the response into a result pushed on a
 * shared subject. Each call starts its own request on the computation scheduler and emits its
 * result on the main thread. Results from overlapping calls can arrive in any order and are told
 * apart by strike id. Subscribers must attach before calling, since the subject replays nothing to
 * later subscribers.
 */
package co.sytario.work.app.services.strikes

import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.Services

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path

class StrikeService(val retrofit: Retrofit) : IStrikeService {

    /**
     * Retrofit-generated client for the endpoint interface declared below.
     */
    private val mpi = retrofit.create(SnagWorkMpi::class.java)
    private val reactToStrikeResults = PublishSubject.create<ReactToStrikeServiceResult>()

    override fun reactToStrike(strikeId: String, isAccepted: Boolean) {
        val request = ReactToStrikeRequest(isAccepted)
        mpi.reactToStrike("Bearer ${Services.authenticationCoordinator?.authenticationIdAndToken?.authToken}", strikeId, request)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->

                    when {
                        // A transport failure, such as no network, leaves the Result holding an
                        // exception instead of a response.
                        result.isError -> reactToStrikeResults.onNext(ReactToStrikeServiceResult.Error(strikeId, isAccepted))
                        result.response() == null -> reactToStrikeResults.onNext(ReactToStrikeServiceResult.Error(strikeId, isAccepted))
                        // The 404 check comes before the generic unsuccessful case, so a 404 maps
                        // to SHIFT_NOT_FOUND. Other failures keep DEFAULT; for example, a 500
                        // gives DEFAULT.
                        result.response()!!.code() == 404 -> reactToStrikeResults.onNext(ReactToStrikeServiceResult.Error(strikeId, isAccepted, errorType = ErrorType.SHIFT_NOT_FOUND))
                        !result.response()!!.isSuccessful -> reactToStrikeResults.onNext(ReactToStrikeServiceResult.Error(strikeId, isAccepted))
                        else -> reactToStrikeResults.onNext(ReactToStrikeServiceResult.Success(strikeId, isAccepted))
                    }
                })
    }

    override fun reactToStrikeResults(): Observable<ReactToStrikeServiceResult> = this.reactToStrikeResults

    private interface SnagWorkMpi {
        @PUT("v1/workusers/strikes/{id}/acknowledge")
        fun reactToStrike(@Header("Authorization") authToken: String,
                          @Path("id") strikeId: String,
                          @Body reactToStrikeRequest: ReactToStrikeRequest): Single<Result<Void>>
    }
}
