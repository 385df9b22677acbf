package co.sytario.work.app.views.availableshiftlist.models

import co.sytario.work.app.views.availableshiftlist.FilterItem

import com.coreyhorn.mvpiframework.MVIState

/**
 * This includes all pieces of the UI state that will determine what the screen will display.
 *
 * @property snackbarState This will determine whether a snackbar will need to be displayed
 * @property loadingState This will determine what kind of loading is occurring and if any
 * @property shiftList The list of results that should be displayed
 * @property appendedShiftList The list of results to be appended to the full shiftList
 * @property pageIndex The current index that is loaded
 * @property totalItems The total number of items available to be displayed
 * @property navigationState The navigation occurrence that possible needs to be displayed
 * @property isPrivateOnly This will determine whether only private results should display
 * @property filters The currently selected filters
 * @property possibleLocations The locations for all ready to display locations filters
 * @property shouldPage This determines whether the flow can continue to page for more results
 */
data class AvailableShiftState(
    val snackbarState: SnackbarState,
    val loadingState: LoadingState,
    val shiftList: List<AvailableShiftListItem>,
    val appendedShiftList: List<AvailableShiftListItem> = listOf(),
    val pageIndex: Int,
    val totalItems: Int,
    val navigationState: NavigationState,
    val isPrivateOnly: Boolean? = null,

    // Filtering
    val filters: List<FilterItem> = listOf(),
    val possibleLocations: List<FilterLocationViewModel>? = listOf(),
    val shouldPage: Boolean = true
): MVIState() {
    companion object {
        /**
         * Returns a new state on every call. Snackbar and navigation both start at None, and
         * loading at LoadingInitialResults.
         */
        fun loading(): AvailableShiftState {
            // Paging starts at 1, not 0, with totalItems at 0. Defaults leave isPrivateOnly null,
            // filters empty, possibleLocations an empty list rather than null, and shouldPage
            // true.
            return AvailableShiftState(
                snackbarState = SnackbarState.None(),
                loadingState = LoadingState.LoadingInitialResults(),
                shiftList = listOf(),
                appendedShiftList = listOf(),
                pageIndex = 1,
                totalItems = 0,
                navigationState = NavigationState.None(),
            )
        }
    }
}
