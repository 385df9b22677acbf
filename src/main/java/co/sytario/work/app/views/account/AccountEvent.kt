/*
 * Lists the account screen's events as a sealed MVIEvent hierarchy, so the when in
 * AccountInteractor.eventToResult can cover every case without an else branch.
 */
package co.sytario.work.app.views.account

import com.coreyhorn.mvpiframework.MVIEvent

//  ***--- ACCOUNT ---***
sealed class AccountEvent : MVIEvent() {
    //  Tab events
    class Profile : AccountEvent()
    class Password : AccountEvent()
    class Phone : AccountEvent()
    class Email : AccountEvent()
    class Earnings : AccountEvent()
    class PaymentSettings : AccountEvent()
    class Availability : AccountEvent()
    class ReferAFriend : AccountEvent()
    class CodeOfConduct : AccountEvent()
    class TermsAndConditions : AccountEvent()
    class PrivacyPolicy : AccountEvent()
    class ContactUs : AccountEvent()
    class FAQ : AccountEvent()
    class Peo : AccountEvent()

    class Navigated : AccountEvent()
    class LogoutAttempt : AccountEvent()
    class LogoutCancel : AccountEvent()
    class LogoutConfirm : AccountEvent()

    /**
     * Retry and DataChanged both reload account info, but only Retry leads to a visible loading
     * result.
     */
    class Retry : AccountEvent()
    class DataChanged : AccountEvent()
    class SnackbarShown: AccountEvent()
}
