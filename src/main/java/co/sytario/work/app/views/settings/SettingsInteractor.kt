/*
 * Turns settings-screen events into results, and also feeds logout outcomes from the
 * authentication service into the same result stream. Most events map one-to-one to a result with
 * no side effects. LogoutConfirm also starts a logout, and its outcome comes back through the
 * logoutResults subscription set up in init. The init block registers that subscription with
 * disposables before calling connect().
 */
package co.sytario.work.app.views.settings

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.authentication.AuthenticationLogoutServiceResult
import co.sytario.work.app.views.settings.models.SettingsEvent
import co.sytario.work.app.views.settings.models.SettingsResult
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.Observable

class SettingsInteractor(events: Observable<SettingsEvent>): MVIInteractor<SettingsEvent, SettingsResult>(events) {

    init {
        // On a successful logout, clear session-bound coordinators and announcement state
        val disposable = Services.authenticationService.logoutResults()
                .map {
                    // Only a Success clears the session state. Any other logout result becomes
                    // LogoutError, and nothing is cleared.
                    when (it) {
                        is AuthenticationLogoutServiceResult.Success -> {
                            // The two coordinators are nullable, so each clear is skipped when
                            // that coordinator is absent. The two announcement services are
                            // cleared every time.
                            Services.authenticationCoordinator?.logout()
                            Services.globalCoordinator?.clearAllStreams()
                            Services.announcementService.clearSeenAnnouncements()
                            Services.apiAnnouncementService.clearShownAnnouncements()
                            SettingsResult.LogoutSuccess()
                        }
                        else -> SettingsResult.LogoutError()
                    }
                }.subscribe {
                    pushResult(it)
                }

        // Binding the subscription to the interactor's disposables ends it together with the
        // interactor's other subscriptions.
        disposable.disposeWith(disposables)
        connect()
    }

    override fun eventToResult(event: SettingsEvent): SettingsResult {
        return when (event) {
            is SettingsEvent.ChangeAvailability -> SettingsResult.ChangeAvailability()
            is SettingsEvent.ChangeEmail -> SettingsResult.ChangeEmail()
            is SettingsEvent.ChangePassword -> SettingsResult.ChangePassword()
            is SettingsEvent.ChangePhoneNumber -> SettingsResult.ChangePhoneNumber()
            is SettingsEvent.Logout -> SettingsResult.Logout()
            is SettingsEvent.LogoutCancel -> SettingsResult.LogoutCancel()
            is SettingsEvent.LogoutConfirm -> {
                // The logout outcome is not returned here. LogoutSuccess or LogoutError reaches
                // the presenter later through the subscription in init, while this branch only
                // yields LogoutConfirm.
                Services.authenticationService.attemptToLogout()
                SettingsResult.LogoutConfirm()
            }
            is SettingsEvent.PaymentSettings -> SettingsResult.PaymentSettings()
            is SettingsEvent.ProfileDetails -> SettingsResult.ProfileDetails()
            is SettingsEvent.ReportAProblem -> SettingsResult.ReportAProblem()
            is SettingsEvent.WorkerHelpCenter -> SettingsResult.WorkerHelpCenter()
            is SettingsEvent.Navigated -> SettingsResult.Navigated()
        }
    }
}
