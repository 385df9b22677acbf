/*
 * Lists every result the account screen's MVI flow can emit as an MVIResult subtype. These cover
 * requests to open an account page, with ShowPeo carrying its url. They also cover load and PEO
 * outcomes, the steps of logging out, and notices that a navigation or snackbar was handled.
 */
package co.sytario.work.app.views.account

import com.coreyhorn.mvpiframework.MVIResult

sealed class AccountResult : MVIResult() {
    /**
     * These are plain classes, not objects, so two instances never compare equal and callers must
     * match them with is checks.
     */
    class ShowAvailability : AccountResult()
    class ShowCodeOfConduct : AccountResult()
    class ShowContactUs : AccountResult()
    class ShowEarnings : AccountResult()
    class ShowEmail : AccountResult()
    class ShowFAQ : AccountResult()
    class ShowPassword : AccountResult()
    data class ShowPeo(val url: String) : AccountResult()
    class ShowPaymentSettings : AccountResult()
    class ShowPhone : AccountResult()
    class ShowPrivacyPolicy : AccountResult()
    class ShowProfile : AccountResult()
    class ShowReferAFriend : AccountResult()
    class ShowTermsAndConditions : AccountResult()

    class Loading : AccountResult()
    class LoadingNotVisible : AccountResult()
    data class Loaded(val accountInfo: AccountResponseViewModel) : AccountResult()
    class Error : AccountResult()
    class PeoClicked : AccountResult()
    data class PeoError(val message: String?) : AccountResult()

    class LogoutAttempted : AccountResult()
    class LogoutCancelled : AccountResult()
    class LogoutConfirmed : AccountResult()
    class LogoutSuccess : AccountResult()
    class LogoutFailure : AccountResult()

    class Navigated : AccountResult()
    class SnackbarShown : AccountResult()
}
