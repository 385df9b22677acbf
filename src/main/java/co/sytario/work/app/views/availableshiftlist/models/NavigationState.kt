/*
 * Navigation requests: none, or open the detail screen for one shift id.
 */
package co.sytario.work.app.views.availableshiftlist.models

sealed class NavigationState {
    class None: NavigationState()
    data class ShowDetailActivity(val shiftId: String): NavigationState()
}
