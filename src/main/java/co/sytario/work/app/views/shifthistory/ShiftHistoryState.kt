/*
 * Immutable MVIState for the shift history screen that bundles the snackbar, history loading,
 * earnings loading, header and navigation sub-states with paging and account-tab flags;
 * finishedPaging and navState have defaults.
 */
package co.sytario.work.app.views.shifthistory

import com.coreyhorn.mvpiframework.MVIState

data class ShiftHistoryState(
    val snackbarState: SnackbarState,
    val historyLoadingState: HistoryLoadingState,
    val earningsLoadingState: EarningsLoadingState,
    val headerState: HeaderState,
    val finishedPaging: Boolean = false,
    val accountTabActiveState: Boolean,
    val navState: NavState = NavState.None()
) : MVIState() {

    companion object {
        /**
         * Starting state: history loading with null, earnings loading, ThirtyDay header, no
         * snackbar or navigation, paging unfinished and account tab inactive.
         */
        fun initial() = ShiftHistoryState(
            snackbarState = SnackbarState.None(),
            historyLoadingState = HistoryLoadingState.HistoryLoading(null),
            earningsLoadingState = EarningsLoadingState.EarningsLoading(),
            headerState = HeaderState.ThirtyDay(),
            accountTabActiveState = false,
            navState = NavState.None(),
            finishedPaging = false
        )
    }
}
