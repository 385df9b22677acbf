/*
 * Fetches a link URL from the v1/workUsers/peoLink endpoint and publishes each outcome as a
 * PeoResult on a subject instead of returning it. Callers subscribe through vensureLinkResults()
 * and then call getVensureLink(). Because the subject is a PublishSubject, any result emitted
 * before a caller subscribes is not replayed to that caller. The request runs on the computation
 * scheduler, and results arrive on the Android main thread.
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

class PeoService(val retrofit: Retrofit) {

    private val mpi: SnagWorkMpi = retrofit.create(SnagWorkMpi::class.java)

    /**
     * Results are only pushed here with onNext and are never completed or errored, so subscribers
     * stay attached across repeated requests.
     */
    private val peoLinkResults: PublishSubject<PeoResult> = PublishSubject.create()

    fun getVensureLink() {
        // The token is read at call time; if the coordinator or token is null, the header becomes
        // "Bearer null".
        this.mpi.getPeoLink("Bearer ${Services.authenticationCoordinator?.authenticationIdAndToken?.authToken}")
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    if (!result.isError && result.response() != null) {
                        result.response()?.let { response ->
                            when (response.code()) {
                                // A 412 carries a PeoError body whose message is passed on
                                412 -> {
                                    try {
                                        // Uses the Retrofit instance's converters on the error
                                        // body; a missing body or a null conversion result throws
                                        // and is caught below.
                                        val converter = retrofit.responseBodyConverter<PeoError>(PeoError::class.java, PeoError::class.java.annotations)
                                        peoLinkResults.onNext(PeoResult.Error(converter.convert(response.errorBody()!!)!!.message))
                                    } catch (e: Exception) {
                                        peoLinkResults.onNext(PeoResult.Error(null))
                                    }
                                }
                                else -> {
                                    val url = response.body()?.content?.peoUrl ?: ""
                                    if (url.isNotEmpty()) {
                                        peoLinkResults.onNext(PeoResult.Success(url))
                                    } else {
                                        peoLinkResults.onNext(PeoResult.Error(null))
                                    }
                                }
                            }
                        } ?: run {
                            peoLinkResults.onNext(PeoResult.Error(null))
                        }
                    } else {
                        // A failure reported by Result and a missing response both map to an Error
                        // with a null message.
                        peoLinkResults.onNext(PeoResult.Error(null))
                    }
                }
    }

    fun vensureLinkResults(): Observable<PeoResult> = peoLinkResults

    private interface SnagWorkMpi {
        @GET("v1/workUsers/peoLink")
        fun getPeoLink(@Header("Authorization") authToken: String): Single<Result<PeoResponse>>
    }
}
