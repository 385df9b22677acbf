/*
 * Startup navigation choices; ForceUpdateState.idle() starts with EvaluationInProgress, meaning no
 * choice is made yet.
 */
package co.sytario.work.app.views.startup.models

sealed class NavigationState {
    class EvaluationInProgress : NavigationState()
    class NavigateToStore : NavigationState()
    class ContinueInApp : NavigationState()
    class CloseApp : NavigationState()
    class ReturningFromStore : NavigationState()
}
