/*
 * Turns account-screen events into screen state. provideInteractor logs each incoming event and
 * hands the stream to AccountInteractor, whose results resultToState folds one at a time onto the
 * previous AccountState with copy. Navigation and snackbar requests are set on the state and stay
 * there until a Navigated or SnackbarShown result resets them to None. Logout moves through a
 * dialog flag: attempted shows it, cancelled or confirmed hides it, and success routes to Login.
 */
package co.sytario.work.app.views.account

import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

/**
 * Binds the base view model to account events, results and state, in that order.
 */
class AccountPresenter :
    MVIViewModel<AccountEvent, AccountResult, AccountState>() {
    /**
     * doOnNext passes each event to logEvent as a side effect, and the interactor still receives
     * every event unchanged.
     */
    override fun provideInteractor(events: Observable<AccountEvent>): AccountInteractor {
        return AccountInteractor(events.doOnNext { logEvent(it) })
    }

    /**
     * Error sets both the loading state and a loading-error snackbar in one step.
     * LoadingNotVisible, LogoutFailure and PeoClicked return the previous state untouched. Because
     * when is an expression here, each new AccountResult subtype needs its own branch.
     */
    override fun resultToState(previousState: AccountState, result: AccountResult): AccountState = when (result) {
        is AccountResult.Loaded -> previousState.copy(loadingState = LoadingState.Loaded(result.accountInfo))
        is AccountResult.LoadingNotVisible -> previousState
        is AccountResult.Loading -> previousState.copy(loadingState = LoadingState.Loading())
        is AccountResult.Error -> previousState.copy(loadingState = LoadingState.Error(null), snackbarState = SnackbarState.LoadingError())
        is AccountResult.ShowEarnings -> previousState.copy(navState = NavState.ShowEarnings())
        is AccountResult.ShowProfile -> previousState.copy(navState = NavState.ShowProfile())
        is AccountResult.ShowReferAFriend -> previousState.copy(navState = NavState.ShowReferAFriend())
        is AccountResult.ShowAvailability -> previousState.copy(navState = NavState.ShowAvailability())
        is AccountResult.ShowPassword -> previousState.copy(navState = NavState.ShowPassword())
        is AccountResult.ShowPhone -> previousState.copy(navState = NavState.ShowPhone())
        is AccountResult.ShowEmail -> previousState.copy(navState = NavState.ShowEmail())
        is AccountResult.ShowPaymentSettings -> previousState.copy(navState = NavState.ShowPaymentSettings())
        is AccountResult.ShowFAQ -> previousState.copy(navState = NavState.ShowFAQ())
        is AccountResult.ShowContactUs -> previousState.copy(navState = NavState.ShowContactUs())
        is AccountResult.ShowTermsAndConditions -> previousState.copy(navState = NavState.ShowTermsAndConditions())
        is AccountResult.ShowCodeOfConduct -> previousState.copy(navState = NavState.ShowCodeOfConduct())
        is AccountResult.ShowPrivacyPolicy -> previousState.copy(navState = NavState.ShowPrivacyPolicy())
        is AccountResult.LogoutAttempted -> previousState.copy(logoutDialogVisible = true)
        is AccountResult.LogoutSuccess -> previousState.copy(navState = NavState.Login())
        is AccountResult.LogoutFailure -> previousState
        is AccountResult.LogoutCancelled -> previousState.copy(logoutDialogVisible = false)
        is AccountResult.LogoutConfirmed -> previousState.copy(logoutDialogVisible = false)
        is AccountResult.Navigated -> previousState.copy(navState = NavState.None())
        is AccountResult.SnackbarShown -> previousState.copy(snackbarState = SnackbarState.None())
        is AccountResult.PeoClicked -> previousState
        is AccountResult.PeoError -> previousState.copy(snackbarState = SnackbarState.PeoError(result.message))
        is AccountResult.ShowPeo -> previousState.copy(navState = NavState.ShowPeo(result.url))
    }
}
