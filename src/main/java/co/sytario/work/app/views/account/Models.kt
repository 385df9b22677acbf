/*
 * Sends analytics for account screen events to the app-wide handler taken from Services. It maps
 * each AccountEvent subtype to a fixed event name and passes that name along with the event.
 */
package co.sytario.work.app.views.account

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.events.IEventHandler

/**
 * DataChanged, Navigated, LogoutAttempt, LogoutCancel and SnackbarShown map to Unit and are never
 * logged. Logout is recorded only on LogoutConfirm, and Retry is recorded under the
 * pull-to-refresh name.
 */
fun logEvent(event: AccountEvent) {
    val eventHandler: IEventHandler? = Services.eventHandler
    // When no handler is registered, the call does nothing, so the event is dropped rather than
    // kept for later.
    if (eventHandler != null) {
        // Because the when is the receiver of exhaustive, it is an expression, so every
        // AccountEvent subtype needs a branch here or the code will not compile.
        when (event) {
            is AccountEvent.Availability -> eventHandler.logEvent(event, "Account_Availability")
            is AccountEvent.CodeOfConduct -> eventHandler.logEvent(event, "Account_Code_Of_Conduct")
            is AccountEvent.ContactUs -> eventHandler.logEvent(event, "Account_Contact_Us")
            is AccountEvent.DataChanged -> Unit
            is AccountEvent.Earnings -> eventHandler.logEvent(event, "Account_Earnings")
            is AccountEvent.Email -> eventHandler.logEvent(event, "Account_Email")
            is AccountEvent.FAQ -> eventHandler.logEvent(event, "Account_FAQs")
            is AccountEvent.Password -> eventHandler.logEvent(event, "Account_Password")
            is AccountEvent.Peo -> eventHandler.logEvent(event, "Account_Vensure")
            is AccountEvent.PaymentSettings -> eventHandler.logEvent(event, "Account_Payment_Settings")
            is AccountEvent.Phone -> eventHandler.logEvent(event, "Account_Phone_Number")
            is AccountEvent.PrivacyPolicy -> eventHandler.logEvent(event, "Account_Privacy_Policy")
            is AccountEvent.Profile -> eventHandler.logEvent(event, "Account_Profile")
            is AccountEvent.Navigated -> Unit
            is AccountEvent.LogoutAttempt -> Unit
            is AccountEvent.LogoutCancel -> Unit
            is AccountEvent.LogoutConfirm -> eventHandler.logEvent(event, "Account_Logout")
            is AccountEvent.ReferAFriend -> eventHandler.logEvent(event, "Account_Refer_A_Friend")
            is AccountEvent.Retry -> eventHandler.logEvent(event, "Account_Pull_To_Refresh")
            is AccountEvent.SnackbarShown -> Unit
            is AccountEvent.TermsAndConditions -> eventHandler.logEvent(event, "Account_Terms_And_Conditions")
        }.exhaustive
    }
}
