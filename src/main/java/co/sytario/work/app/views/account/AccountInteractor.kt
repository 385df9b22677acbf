/*
 * Turns account screen events into AccountResult values and feeds account info, logout and PEO
 * link responses from shared services into the same result stream. eventToResult answers each
 * event at once. Events that start a request (Peo, LogoutConfirm, Retry, DataChanged) get their
 * outcome later from the streams subscribed in init. The init block subscribes to those streams
 * before it requests account info, and it calls connect() last. Each subscription is added to
 * disposables.
 */
package co.sytario.work.app.views.account

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.account.AccountInfoResult
import co.sytario.work.app.services.authentication.AuthenticationLogoutServiceResult
import co.sytario.work.app.services.account.PeoResult
import co.sytario.work.app.views.dashboard.viewmodels.toViewModel

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class AccountInteractor(events: Observable<AccountEvent>) : MVIInteractor<AccountEvent, AccountResult>(events) {

    // The shift history shares PeoService: only links this screen asked for are its own.
    private var peoRequested = false

    init {

        //  Configure Account Info & Logout Data Streams
        Services.accountService.accountInfoResults()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    when (result) {
                        is AccountInfoResult.Success -> pushResult(AccountResult.Loaded(result.accountResponse.toViewModel()))
                        else -> pushResult(AccountResult.Error())
                    }
                }.disposeWith(disposables)

        // The logout cleanup runs inside map, ahead of observeOn, so it happens on whatever thread
        // logoutResults emits on. Only pushResult is moved to the main thread.
        Services.authenticationService.logoutResults()
                .map { result ->
                    when (result) {
                        is AuthenticationLogoutServiceResult.Success -> {
                            // The safe calls skip either coordinator when it is null.
                            Services.authenticationCoordinator?.logout()
                            Services.globalCoordinator?.clearAllStreams()

                            //  Reset announcement streams
                            Services.announcementService.clearSeenAnnouncements()
                            Services.apiAnnouncementService.clearShownAnnouncements()
                            AccountResult.LogoutSuccess()
                        }
                        else -> AccountResult.LogoutFailure()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        //  Get Account Info
        Services.accountService.getAccountInfo()

        //  Peo Configuration

        Services.peoService.vensureLinkResults()
                .filter { peoRequested.also { peoRequested = false } }
                .map {
                    // Unlike the two streams above, this one has no observeOn, so results are
                    // pushed on the thread that emits the link result.
                    when (it) {
                        is PeoResult.Success -> AccountResult.ShowPeo(it.url)
                        is PeoResult.Error -> AccountResult.PeoError(it.message)
                    }
                }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        connect()
    }

    override fun eventToResult(event: AccountEvent): AccountResult {
        return when(event) {
            is AccountEvent.Profile -> AccountResult.ShowProfile()
            is AccountEvent.Password -> AccountResult.ShowPassword()
            is AccountEvent.Phone -> AccountResult.ShowPhone()
            is AccountEvent.Email -> AccountResult.ShowEmail()
            is AccountEvent.Earnings -> AccountResult.ShowEarnings()
            is AccountEvent.PaymentSettings -> AccountResult.ShowPaymentSettings()
            is AccountEvent.Availability -> AccountResult.ShowAvailability()
            is AccountEvent.ReferAFriend -> AccountResult.ShowReferAFriend()
            is AccountEvent.CodeOfConduct -> AccountResult.ShowCodeOfConduct()
            is AccountEvent.TermsAndConditions -> AccountResult.ShowTermsAndConditions()
            is AccountEvent.PrivacyPolicy -> AccountResult.ShowPrivacyPolicy()
            is AccountEvent.ContactUs -> AccountResult.ShowContactUs()
            is AccountEvent.FAQ -> AccountResult.ShowFAQ()

            is AccountEvent.Peo -> {
                // The flag is set before the request, so it is already true when the link arrives.
                // The filter in init reads the flag and clears it, so only the first link result
                // after a click passes. Two clicks before any answer still let through just one
                // result.
                peoRequested = true
                Services.peoService.getVensureLink()
                AccountResult.PeoClicked()
            }

            is AccountEvent.Navigated -> AccountResult.Navigated()
            is AccountEvent.LogoutAttempt -> AccountResult.LogoutAttempted()
            is AccountEvent.LogoutCancel -> AccountResult.LogoutCancelled()
            is AccountEvent.LogoutConfirm -> {
                // LogoutConfirmed is returned right away, and LogoutSuccess or LogoutFailure
                // follows later through the logoutResults stream.
                Services.authenticationService.attemptToLogout()
                AccountResult.LogoutConfirmed()
            }

            is AccountEvent.Retry -> {
                // Both reloads answer through accountInfoResults with Loaded or Error. Retry shows
                // a loading state, while DataChanged refreshes without one.
                Services.accountService.getAccountInfo()
                AccountResult.Loading()
            }

            is AccountEvent.DataChanged -> {
                Services.accountService.getAccountInfo()
                AccountResult.LoadingNotVisible()
            }

            is AccountEvent.SnackbarShown -> AccountResult.SnackbarShown()
        }
    }
}
