/*
 * Defines the fixed set of actions the available-shift list can emit. Each subclass carries only
 * the data its handler needs, such as a location id, a filter list or paging values.
 */
package co.sytario.work.app.views.availableshiftlist.models

import co.sytario.work.app.views.availableshiftlist.FilterItem

import com.coreyhorn.mvpiframework.MVIEvent

sealed class AvailableShiftEvent : MVIEvent() {
    /**
     * This plain class has no fields, so its equality is by identity and every instance is
     * distinct, unlike the data classes here.
     */
    class Navigated : AvailableShiftEvent()

    data class ChangeLocation(val locationId: String?) : AvailableShiftEvent()
    data class ChangeFilters(val filters: List<FilterItem>) : AvailableShiftEvent()
    data class TapShift(val shiftId: String) : AvailableShiftEvent()
    data class TapSnackbarRetry(val filterList: List<FilterItem>) : AvailableShiftEvent()
    data class SwipeToRefresh(val filterList: List<FilterItem>) : AvailableShiftEvent()
    class SnackbarShown : AvailableShiftEvent()
    data class UpdateFilters(val filters: List<FilterItem>) : AvailableShiftEvent()
    data class AddItems(
        val filterList: List<FilterItem>,
        val pageIndex: Int,
        val itemCount: Int,
        val excludeShiftIds: List<String>
    ) : AvailableShiftEvent()
}
