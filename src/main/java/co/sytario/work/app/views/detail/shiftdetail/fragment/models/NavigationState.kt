/*
 * Closed set of navigation targets, with None for no navigation; cases are fieldless plain classes
 * matched by `is` checks.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

sealed class NavigationState {
    class ViewDirections : NavigationState()

    class Login : NavigationState()

    class ViewWebsite: NavigationState()

    class BrandTraining: NavigationState()

    class UploadDocument: NavigationState()

    class CallManager: NavigationState()

    class CallLocation: NavigationState()

    class None: NavigationState()
}
