/*
 * Tells the main screen where to navigate next: nowhere, to a list of required PactSafe documents,
 * or to onboarding.
 */
package co.sytario.work.app.views.main.models

import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem

import java.util.ArrayList

sealed class NavigationState
{
    class None : NavigationState()
    data class ShowPactSafe(val requiredDocuments: ArrayList<PactSafeGetCollectionItem>) : NavigationState()
    class ShowOnboarding : NavigationState()
}
