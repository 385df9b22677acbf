/*
 * Reduces settings results into SettingsState. Navigation results set navState to a destination,
 * and the Logout, LogoutCancel and LogoutConfirm results toggle the logout dialog flag.
 * LogoutSuccess routes to Login, LogoutError leaves the state unchanged, and Navigated resets
 * navState to None. provideInteractor attaches a logging subscriber to the event stream, then
 * hands the same stream to SettingsInteractor.
 */
package co.sytario.work.app.views.settings

import co.sytario.work.app.views.settings.models.NavState
import co.sytario.work.app.views.settings.models.SettingsEvent
import co.sytario.work.app.views.settings.models.SettingsResult
import co.sytario.work.app.views.settings.models.SettingsState
import co.sytario.work.app.views.settings.models.logEvent
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.Observable

class SettingsPresenter: MVIViewModel<SettingsEvent, SettingsResult, SettingsState>() {

    override fun provideInteractor(events: Observable<SettingsEvent>): MVIInteractor<SettingsEvent, SettingsResult> {
        // This subscriber only logs events. It runs alongside the interactor's own subscription
        // and does not change what the interactor receives.
        events
                .doOnNext {
                    logEvent(it)
                }
                .subscribe()
        return SettingsInteractor(events)
    }

    /**
     * Each case copies previousState and changes one field, keeping the other. For example, Logout
     * applied to (None, false) gives (None, true), and a following ChangeEmail gives (Email,
     * true).
     */
    override fun resultToState(previousState: SettingsState, result: SettingsResult): SettingsState {
        return when (result) {
            is SettingsResult.ChangeAvailability -> {
                previousState.copy(navState = NavState.Availability())
            }
            is SettingsResult.ChangeEmail -> {
                previousState.copy(navState = NavState.Email())
            }
            is SettingsResult.ChangePassword -> {
                previousState.copy(navState = NavState.Password())
            }
            is SettingsResult.ChangePhoneNumber -> {
                previousState.copy(navState = NavState.PhoneNumber())
            }
            is SettingsResult.Logout -> {
                previousState.copy(logoutDialog = true)
            }
            is SettingsResult.LogoutCancel -> {
                previousState.copy(logoutDialog = false)
            }
            is SettingsResult.LogoutConfirm -> {
                // Confirming only closes the dialog. The move to Login waits for a separate
                // LogoutSuccess result.
                previousState.copy(logoutDialog = false)
            }
            is SettingsResult.LogoutError -> previousState
            is SettingsResult.LogoutSuccess -> {
                previousState.copy(navState = NavState.Login())
            }
            is SettingsResult.PaymentSettings -> {
                previousState.copy(navState = NavState.PaymentSettings())
            }
            is SettingsResult.ProfileDetails -> {
                previousState.copy(navState = NavState.ProfileDetails())
            }
            is SettingsResult.ReportAProblem -> {
                previousState.copy(navState = NavState.ReportAProblem())
            }
            is SettingsResult.WorkerHelpCenter -> {
                previousState.copy(navState = NavState.WorkerHelpCenter())
            }
            is SettingsResult.Navigated -> {
                // Clearing navState to None stops the same destination from staying set in later
                // states.
                previousState.copy(navState = NavState.None())
            }
        }
    }
}
