/*
 * Navigation outcomes keyed by strike id; only Finish compares by value.
 */
package co.sytario.work.app.views.strikes

sealed class NavigationState {
    data class Finish(val strikeId: String) : NavigationState()
    class ContactUs(val strikeId: String) : NavigationState()
    class None : NavigationState()
}
