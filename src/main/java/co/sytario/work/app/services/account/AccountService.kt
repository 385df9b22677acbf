/*
 * Fetches account info over HTTP with a bearer token and publishes the outcome on a shared stream
 * instead of returning it. Callers subscribe to accountInfoResults() before calling
 * getAccountInfo(). Each completed call then emits one Success or Error on the main thread.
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

class AccountService(val retrofit: Retrofit) : IAccountService {
    private val mpi = retrofit.create(Mpi::class.java)
    /**
     * No replay: a subscriber added after a fetch completes misses that result.
     */
    private val accountInfoResults: PublishSubject<AccountInfoResult> = PublishSubject.create()

    private interface Mpi {
        @GET("v1/workusers/account")
        fun getAccountInfo(@Header("Authorization") authToken: String): Single<Result<AccountResponse>>
    }

    override fun getAccountInfo() {
        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        // The request runs on the computation scheduler, and its result is delivered on the
        // Android main thread.
        mpi.getAccountInfo("Bearer $authToken")
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    if (result.isError) {
                        accountInfoResults.onNext(AccountInfoResult.Error())
                    } else {
                        val response = result.response()
                        // Non-2xx status codes, for example 401, publish Error rather than passing
                        // the failure on.
                        if (response != null && response.isSuccessful) {
                            // A successful status with an empty body is also treated as Error.
                            if (response.body() != null) {
                                accountInfoResults.onNext(AccountInfoResult.Success(response.body()!!))
                            } else {
                                accountInfoResults.onNext(AccountInfoResult.Error())
                            }
                        } else {
                            accountInfoResults.onNext(AccountInfoResult.Error())
                        }
                    }
                }
    }

    /**
     * Observable may emit [AccountInfoResult.Error], be sure to handle this
     * */
    override fun accountInfoResults(): Observable<AccountInfoResult> = accountInfoResults
}
