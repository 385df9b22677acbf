/*
 * Fetches dashboard data through Retrofit and pushes each outcome onto a PublishSubject instead of
 * returning it. Callers must subscribe to serviceResults() before calling getDashboardData(),
 * because a PublishSubject does not replay earlier emissions. Each request emits one Success or
 * one Error.
 */
package co.sytario.work.app.services.dashboard

import co.sytario.work.app.services.NETWORK_TIMEOUT_MS
import co.sytario.work.app.services.Services
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header

class DashboardService(retrofit: Retrofit) : IDashboardService {

    private val mpi: SnagWorkMpi = retrofit.create(SnagWorkMpi::class.java)

    private val serviceResults: PublishSubject<DashboardServiceResult> = PublishSubject.create()

    override fun serviceResults(): Observable<DashboardServiceResult> {
        return serviceResults
    }

    override fun getDashboardData() {
        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken

        mpi.getDashboardData("Bearer $authToken")
                .subscribeOn(Schedulers.computation())
                .timeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .subscribe(Consumer { result ->
                    if (result.isError || result.response() == null) {
                        // Reached when Result holds a transport failure (isError) rather than an
                        // HTTP response.
                        serviceResults.onNext(DashboardServiceResult.Error())
                    } else {
                        val body = result.response()?.body()
                        // A non-successful status and a missing body both yield an Error with the
                        // default empty message.
                        if (body == null || result.response()?.isSuccessful != true) {
                            serviceResults.onNext(DashboardServiceResult.Error())
                        } else {
                            serviceResults.onNext(DashboardServiceResult.Success(body.content))
                        }
                    }
                }, Consumer {
                    // Failures of the Single itself, including the timeout, also become an Error.
                    serviceResults.onNext(DashboardServiceResult.Error())
                })
    }

    /**
     * Retrofit builds this interface at construction, and Result delivers network failures as
     * values.
     */
    private interface SnagWorkMpi {
        @GET("v1/WorkUsers/Dashboard")
        fun getDashboardData(@Header("Authorization") authToken: String): Single<Result<DashboardResponse>>
    }
}
