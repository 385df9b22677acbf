/*
 * Sealed states for the shifts claimed on one day; only the loading state records which date it
 * loads.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.views.dashboard.viewmodels.ClaimedShiftListItem
import java.util.Date

sealed class DailyClaimedShiftsState {
    /**
     * A data class, so two Loading states for the same date compare equal, unlike the other
     * variants.
     */
    data class Loading(val date: Date) : DailyClaimedShiftsState()
    class Loaded(val dailyClaimedShifts: List<ClaimedShiftListItem>) : DailyClaimedShiftsState()
    class Error : DailyClaimedShiftsState()
    class Hidden : DailyClaimedShiftsState()
}
