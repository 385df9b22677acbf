/*
 * Picks which main tab is shown, and None keeps the current tab only as an Int.
 */
package co.sytario.work.app.views.main.models

sealed class TabNavigationState
{
    class DashboardTab : TabNavigationState()
    class ClaimShiftsTab : TabNavigationState()
    class AccountTab : TabNavigationState()
    data class None(val currentTab: Int) : TabNavigationState()
}
