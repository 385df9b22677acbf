/*
 * Outcome of fetching claimed shifts: either a shift list with its total count, or an error
 * carrying no detail.
 */
package co.sytario.work.app.services.shifts

sealed class AllClaimedShiftServiceResult {
    class Success(val shiftList: List<ClaimedShift>, val totalShifts: Int) : AllClaimedShiftServiceResult()
    class Error : AllClaimedShiftServiceResult()
}
