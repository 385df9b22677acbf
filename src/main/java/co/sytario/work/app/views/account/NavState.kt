/*
 * Where the account screen should go next: None when nothing is pending, one destination per
 * account entry, ShowPeo with the url to open, or Login.
 */
package co.sytario.work.app.views.account

sealed class NavState {
    class None : NavState()

    class ShowAvailability : NavState()
    class ShowCodeOfConduct : NavState()
    class ShowContactUs : NavState()
    class ShowEarnings : NavState()
    class ShowEmail : NavState()
    class ShowFAQ : NavState()
    class ShowPassword : NavState()
    data class ShowPeo(val url: String) : NavState()
    class ShowPaymentSettings : NavState()
    class ShowPhone : NavState()
    class ShowPrivacyPolicy : NavState()
    class ShowProfile : NavState()
    class ShowReferAFriend : NavState()
    class ShowTermsAndConditions : NavState()

    class Login : NavState()
}
