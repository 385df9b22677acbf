/*
 * Sealed states for the upcoming-shifts section, where only Loaded carries data.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.views.dashboard.viewmodels.ClaimedShiftListItem

sealed class UpcomingShiftsState {
    class Hidden : UpcomingShiftsState()
    class LoadingForCount : UpcomingShiftsState()
    class LoadingForDisplay : UpcomingShiftsState()
    /**
     * As a data class, two Loaded values are equal when their lists are equal.
     */
    data class Loaded(val upcomingShifts: List<ClaimedShiftListItem>) : UpcomingShiftsState()
    class Error : UpcomingShiftsState()
}
