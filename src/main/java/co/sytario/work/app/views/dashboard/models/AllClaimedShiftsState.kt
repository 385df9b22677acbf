/*
 * Sealed states for the all-claimed-shifts section: two loading variants, a loaded list of items,
 * an error and a hidden case.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.views.dashboard.viewmodels.ClaimedShiftListItem

sealed class AllClaimedShiftsState {
    class LoadingForCount : AllClaimedShiftsState()
    class LoadingForDisplay : AllClaimedShiftsState()
    class Loaded(val allClaimedShifts: List<ClaimedShiftListItem>) : AllClaimedShiftsState()
    class Error : AllClaimedShiftsState()
    class Hidden : AllClaimedShiftsState()
}
