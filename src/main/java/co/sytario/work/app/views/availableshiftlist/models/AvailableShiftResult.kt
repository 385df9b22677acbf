/*
 * Lists the outcomes the shift list screen can produce, each one an MVIResult; because the class
 * is sealed, a `when` over these results can be checked for exhaustiveness.
 */
package co.sytario.work.app.views.availableshiftlist.models

import co.sytario.work.app.views.availableshiftlist.FilterItem

import com.coreyhorn.mvpiframework.MVIResult

sealed class AvailableShiftResult: MVIResult() {
    /**
     * One loaded page of shifts together with the filter options; filterLocations may be null,
     * unlike filterItems.
     */
    data class LoadSuccess(val shiftList: List<AvailableShiftListItem>,
                           val filterItems: List<FilterItem>,
                           val filterLocations: List<FilterLocationViewModel>?,
                           val pageIndex: Int, val itemCount: Int,
                           val isPrivate: Boolean): AvailableShiftResult()
    data class LoadFailure(val error: String): AvailableShiftResult()
    data class NavigateToDetail(val shiftId: String): AvailableShiftResult()
    /**
     * A plain class rather than a data class, so two instances are never equal.
     */
    class Navigated: AvailableShiftResult()
    data class InitiatedSearch(val pageIndex: Int, val filterList: List<FilterItem>?): AvailableShiftResult()
    data class InfiniteLoadFailure(val error: String): AvailableShiftResult()
    class LoadNotNecessary: AvailableShiftResult()
    class SnackbarShown: AvailableShiftResult()
    /**
     * Also a plain class, so two results are not equal even when they hold the same filters.
     */
    class UpdatedFilters(val filters: List<FilterItem>): AvailableShiftResult()
}
