/*
 * Sealed set of one-off navigation requests for the login screen; two of them carry data, either
 * an email address or a possibly null list of required PactSafe documents, and None means stay
 * put.
 */
package co.sytario.work.app.views.login.models

import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem

sealed class NavigationState {
    class ShowOnboarding : NavigationState()
    class ShowManagerInterest : NavigationState()
    data class ShowForgotPasswordWeb(val emailAddress: String) : NavigationState()
    data class ShowPactSafeActivity(
        val requiredDocuments: List<PactSafeGetCollectionItem>?
    ) : NavigationState()

    class None : NavigationState()
}
