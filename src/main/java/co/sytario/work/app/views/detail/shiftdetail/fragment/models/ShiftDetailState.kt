/*
 * Immutable snapshot of the shift detail screen for an MVI framework, holding one sub-state per
 * screen area plus plain flags.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import com.coreyhorn.mvpiframework.MVIState

data class ShiftDetailState (
        val navigationState: NavigationState,
        val bottomBarState: BottomBarState,
        val shiftState: ShiftState,
        val alertState: AlertState,
        val restrictionState: RestrictionState,
        val claimState: ClaimState,
        val serverError: Boolean = false,
        val showManagerInfo: Boolean = false,
        val loadingShift: Boolean = true,
        val connectivityAlertVisible: Boolean = false,
        val selectedMinutedOffSet: Int = 0
) : MVIState() {

    companion object {
        /**
         * Starting state: every sub-state is None except shiftState, which is Loading, and the
         * flags keep their defaults, so loadingShift starts true and selectedMinutedOffSet starts
         * at 0.
         */
        fun initial() = ShiftDetailState(
                navigationState = NavigationState.None(),
                bottomBarState = BottomBarState.None(),
                shiftState = ShiftState.Loading(),
                alertState = AlertState.None(),
                restrictionState = RestrictionState.None(),
                claimState = ClaimState.None())
    }
}
