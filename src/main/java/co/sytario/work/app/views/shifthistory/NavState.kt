/*
 * Sealed set of navigation targets, one carrying a history entry's id.
 */
package co.sytario.work.app.views.shifthistory

sealed class NavState {
    class None : NavState()
    class ShowPaychex : NavState()
    data class ShiftHistoryDetail(val id: String) : NavState()
}
