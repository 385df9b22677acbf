/*
 * Reduces each LoginResult into a new LoginState for the login screen. provideInteractor attaches
 * a logging subscription to the incoming events and builds the LoginInteractor that turns them
 * into results. resultToState then folds each result into the previous state with copy, changing
 * only the fields that result concerns. Snackbar and navigation fields act as one-shot signals
 * that later results reset.
 */
package co.sytario.work.app.views.login

import co.sytario.work.app.services.Services
import co.sytario.work.app.views.login.models.LoginEvent
import co.sytario.work.app.views.login.models.LoginResult
import co.sytario.work.app.views.login.models.LoginState
import co.sytario.work.app.views.login.models.NavigationState
import co.sytario.work.app.views.login.models.SnackbarState
import co.sytario.work.app.views.login.models.logEvent
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.Observable

class LoginPresenter : MVIViewModel<LoginEvent, LoginResult, LoginState>() {

    override fun provideInteractor(events: Observable<LoginEvent>): MVIInteractor<LoginEvent, LoginResult> {
        // A separate subscription to the same event stream logs each event; the interactor below
        // receives the stream unchanged.
        events
            .doOnNext { event -> event.logEvent() }
            .subscribe()

        return LoginInteractor(events, Services.authenticationService)
    }

    override fun resultToState(previousState: LoginState, result: LoginResult): LoginState {
        return when (result) {
            is LoginResult.LoginSuccess -> {
                // Both null and empty lists count as no documents. For example, a preexisting
                // authentication yields LoginSuccess(null), so only the snackbar changes. A
                // non-empty list also sets ShowPactSafeActivity with that list.
                if (result.documents.isNullOrEmpty()) {
                    previousState.copy(
                        snackbarState = SnackbarState.LoginSuccess()
                    )
                } else {
                    previousState.copy(
                        snackbarState = SnackbarState.LoginSuccess(),
                        navigationState = NavigationState.ShowPactSafeActivity(result.documents)
                    )
                }
            }
            is LoginResult.BadCredentials -> {
                previousState.copy(
                    snackbarVisible = true,
                    snackbarState = SnackbarState.BadCredentials()
                )
            }
            is LoginResult.NetworkFailure -> {
                previousState.copy(
                    snackbarVisible = true,
                    snackbarState = SnackbarState.NetworkFailure()
                )
            }
            is LoginResult.UnknownError -> {
                previousState.copy(
                    snackbarVisible = true,
                    snackbarState = SnackbarState.UnknownFailure()
                )
            }
            is LoginResult.SnackbarDismissed -> {
                // Only the snackbar state is reset here; snackbarVisible keeps whatever value it
                // had.
                previousState.copy(
                    snackbarState = SnackbarState.Hidden()
                )
            }
            is LoginResult.RequestInProgress -> {
                // A new login attempt hides any snackbar left from an earlier failure, so that a
                // fresh result can show its own.
                previousState.copy(
                    snackbarVisible = false,
                    snackbarState = SnackbarState.Hidden()
                )
            }
            is LoginResult.ShowOnboarding -> {
                previousState.copy(
                    navigationState = NavigationState.ShowOnboarding()
                )
            }
            is LoginResult.ShowForgotPasswordWeb -> {
                previousState.copy(
                    navigationState = NavigationState.ShowForgotPasswordWeb(result.username)
                )
            }
            is LoginResult.Navigated -> {
                // The view reports Navigated once it has acted on a navigation state. Because copy
                // keeps every field not named, without this reset the old navigation state would
                // carry into each later state.
                previousState.copy(
                    navigationState = NavigationState.None()
                )
            }
            is LoginResult.ResizeVideo -> {
                // Set when LoginCoordinator requests a resize; it stays true until the view sends
                // ResizedVideo, which the interactor maps to the case below.
                previousState.copy(
                    isResizingVideo = true
                )
            }
            is LoginResult.ResizedVideo -> {
                previousState.copy(
                    isResizingVideo = false
                )
            }
            is LoginResult.ConnectivityChange -> previousState.copy(isOffline = !result.isActive)
            is LoginResult.ShowManagerInterest -> {
                previousState.copy(
                    navigationState = NavigationState.ShowManagerInterest()
                )
            }
        }
    }
}
