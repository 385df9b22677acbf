/*
 * Turns login screen events and three outside streams into LoginResult values for the presenter's
 * reducer. Each user event is mapped at once by eventToResult, sometimes after a side effect. The
 * outcome of a login attempt arrives later on the authentication service's loginResults stream,
 * where LoginServiceResultTransformer translates it and it is moved to the main thread. Video
 * resize requests and connectivity changes also become results, and all three subscriptions are
 * tied to disposables.
 */
package co.sytario.work.app.views.login

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.authentication.AuthenticationLoginServiceResult
import co.sytario.work.app.services.authentication.IAuthenticationService
import co.sytario.work.app.services.coordinators.ConnectivityCoordinator
import co.sytario.work.app.views.login.models.LoginEvent
import co.sytario.work.app.views.login.models.LoginResult
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

class LoginInteractor(events: Observable<LoginEvent>, authenticationService: IAuthenticationService) : MVIInteractor<LoginEvent, LoginResult>(events) {

    init {
        // Login attempts start in eventToResult but finish here. The service's outcomes are mapped
        // and observed on the Android main thread before being pushed as results.
        authenticationService
            .loginResults()
            .compose(LoginServiceResultTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result: LoginResult -> pushResult(result) }
            .disposeWith(disposables)

        LoginCoordinator.videoResizeRequests()
            .map { LoginResult.ResizeVideo() }
            .subscribe { result: LoginResult -> pushResult(result) }
            .disposeWith(disposables)

        ConnectivityCoordinator.connectivityStream()
            .map { value: Boolean -> LoginResult.ConnectivityChange(value) }
            .subscribe { result: LoginResult -> pushResult(result) }
            .disposeWith(disposables)

        connect()
    }

    override fun eventToResult(event: LoginEvent): LoginResult {
        return when (event) {
            is LoginEvent.LoginAttempt -> {
                // This call only starts the request, so the result returned straight away is
                // RequestInProgress. The real outcome comes back later through loginResults,
                // subscribed in init.
                Services.authenticationService.attemptToLogin(event.username, event.password)
                LoginResult.RequestInProgress()
            }
            is LoginEvent.SnackbarDismiss -> LoginResult.SnackbarDismissed()
            is LoginEvent.PreexistingAuthentication -> {
                // With the ?. operator nothing is written when authenticationCoordinator is null,
                // yet LoginSuccess is still returned. Its null documents list makes the presenter
                // show the success snackbar without setting a navigation state.
                Services.authenticationCoordinator?.setUserDetailsOnDisk(event.userId, event.token)
                LoginResult.LoginSuccess(null)
            }
            is LoginEvent.LearnAndApply -> LoginResult.ShowOnboarding()
            is LoginEvent.ShowForgotPasswordWeb -> LoginResult.ShowForgotPasswordWeb(event.username)
            is LoginEvent.Navigated -> LoginResult.Navigated()
            is LoginEvent.ResizedVideo -> LoginResult.ResizedVideo()
            is LoginEvent.ManagerInterest -> LoginResult.ShowManagerInterest()
        }
    }

    /**
     * Maps each service outcome to exactly one result. Only Success carries data, its
     * requiredDocuments list, which the presenter checks to decide whether to navigate.
     */
    private class LoginServiceResultTransformer : ObservableTransformer<AuthenticationLoginServiceResult, LoginResult> {
        override fun apply(upstream: Observable<AuthenticationLoginServiceResult>): ObservableSource<LoginResult> {
            return upstream.map {
                when (it) {
                    is AuthenticationLoginServiceResult.BadCredentials -> LoginResult.BadCredentials()
                    is AuthenticationLoginServiceResult.Success -> LoginResult.LoginSuccess(it.requiredDocuments)
                    is AuthenticationLoginServiceResult.NetworkError -> LoginResult.NetworkFailure()
                }
            }
        }
    }
}
