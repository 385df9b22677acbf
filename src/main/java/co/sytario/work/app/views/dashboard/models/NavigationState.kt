package co.sytario.work.app.views.dashboard.models

/**
 * Used to trigger navigation actions of various types
 */
sealed class NavigationState {
    class None : NavigationState()
    class ShowAvailableShiftsFragment : NavigationState()
    /**
     * As a data class, two requests for the same shiftId compare equal.
     */
    data class ShowDetailActivity(val shiftId: String) : NavigationState() // Navigate to Detail view for a shift
    class ShowLoginActivity : NavigationState()
}
