/*
 * Sealed states for the list of available shifts on one day: loading, loaded, error or hidden.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftListItem

sealed class DailyAvailableShiftsState {
    /**
     * Plain classes, so two separate instances of one variant never compare equal.
     */
    class Loading : DailyAvailableShiftsState()
    class Loaded(val dailyAvailableShifts: List<AvailableShiftListItem>) : DailyAvailableShiftsState()
    class Error : DailyAvailableShiftsState()
    class Hidden : DailyAvailableShiftsState()
}
