/*
 * Sends login and logout requests through a Retrofit interface and publishes each outcome on one
 * of two hot streams instead of returning it. Callers subscribe to loginResults or logoutResults
 * first, because a PublishSubject only delivers values emitted after subscription, and then call
 * an attempt method. Both login paths build an Authorization header and pass it to fetchToken.
 * fetchToken maps errors and HTTP status to result cases and, on success, stores the user id and
 * token before emitting Success.
 */
package co.sytario.work.app.services.authentication

import android.annotation.SuppressLint
import android.util.Base64

import androidx.work.WorkManager

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.THIRTY_SECOND_TIMEOUT_MS

import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

class AuthenticationService(retrofit: Retrofit) : IAuthenticationService {

    interface Login {
        @GET("v1/authentication/login")
        fun getToken(
            @Header("Authorization") authorizationToken: String,
            @Query("pushId") pushId: String
        ): Single<Result<LoginResponse>>

        @POST("v1/authentication/logout")
        fun logout(@Header("Authorization") authToken: String): Single<Result<Any>>
    }

    private val mpi = retrofit.create(Login::class.java)
    /**
     * These streams are shared by every caller; any result emitted while nobody is subscribed is
     * lost.
     */
    private val loginResults = PublishSubject.create<AuthenticationLoginServiceResult>()
    private val logoutResults = PublishSubject.create<AuthenticationLogoutServiceResult>()

    override fun loginResults(): Observable<AuthenticationLoginServiceResult> {
        return loginResults
    }

    @SuppressLint("CheckResult")
    override fun attemptToLogin(username: String, password: String) {
        // The Basic value is Base64 of "username:password" with no line breaks; for example, "a"
        // and "b" give "Basic YTpi".
        fetchToken("Basic ${Base64.encodeToString(("$username:$password").toByteArray(), Base64.NO_WRAP)}")
    }

    @SuppressLint("CheckResult")
    override fun attemptToLoginWithSut(sut: String) {
        fetchToken("Sut $sut")
    }

    @SuppressLint("CheckResult")
    fun fetchToken(authToken: String) {
        // A missing Firebase push token is sent as an empty pushId.
        val pushId = FirebaseInstanceId.getInstance().token ?: ""
        // A request still pending after the timeout fails the Single, which doOnError turns into
        // NetworkError; the empty error handler below keeps that error from reaching RxJava's
        // unhandled-error path.
        mpi
            .getToken(authToken, pushId)
            .timeout(THIRTY_SECOND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())

            .doOnError { loginResults.onNext(AuthenticationLoginServiceResult.NetworkError()) }
            .subscribe({ result ->
                if (result.isError || result.response() == null) {
                    // Result.isError means no HTTP response arrived at all, as with an IO failure,
                    // so this is treated as a network problem.
                    loginResults.onNext(AuthenticationLoginServiceResult.NetworkError())
                } else {
                    val body = result.response()?.body()
                    if (body == null || result.response()?.isSuccessful != true) {
                        // Only a 401 counts as bad credentials; a 500, or a 200 with no body, is
                        // reported as NetworkError.
                        if (result.response()?.code() == 401) {
                            loginResults.onNext(AuthenticationLoginServiceResult.BadCredentials())
                        } else {
                            loginResults.onNext(AuthenticationLoginServiceResult.NetworkError())
                        }
                    } else {
                        // Cancels any queued work tagged DeviceRegWorker before the new user's
                        // details are written.
                        WorkManager.getInstance().cancelAllWorkByTag("DeviceRegWorker")
                        // Because of the safe call, nothing is stored when there is no
                        // coordinator, yet Success is still emitted.
                        Services.authenticationCoordinator?.setUserDetailsOnDisk(
                            body.content.profile.workUserId,
                            body.content.token
                        )
                        loginResults.onNext(AuthenticationLoginServiceResult.Success(body.content.requiredDocuments))
                    }
                }
            }, {
                // already reported through doOnError
            })
    }

    override fun logoutResults(): Observable<AuthenticationLogoutServiceResult> {
        return logoutResults
    }

    @SuppressLint("CheckResult")
    override fun attemptToLogout() {
        // Any response with a status, including error statuses such as 401, becomes Success; only
        // a missing response (isError) yields NetworkError.
        mpi
            .logout("Bearer " + Services.authenticationCoordinator?.authenticationIdAndToken?.authToken)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())

            .doOnError { logoutResults.onNext(AuthenticationLogoutServiceResult.NetworkError()) }
            .subscribe { it ->
                if (it.isError) {
                    logoutResults.onNext(AuthenticationLogoutServiceResult.NetworkError())
                } else {
                    logoutResults.onNext(AuthenticationLogoutServiceResult.Success())
                }
            }
    }
}
