/*
 * Destinations the settings screen can route to. None means no pending navigation; the presenter
 * sets a destination and Navigated returns it to None.
 */
package co.sytario.work.app.views.settings.models

sealed class NavState {
    class None: NavState()
    class Availability: NavState()
    class Email : NavState()
    class Password : NavState()
    class PhoneNumber  : NavState()
    class PaymentSettings : NavState()
    class ProfileDetails : NavState()
    class ReportAProblem : NavState()
    class WorkerHelpCenter : NavState()
    class Login: NavState()
}
