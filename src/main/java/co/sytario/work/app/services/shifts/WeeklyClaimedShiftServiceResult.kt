/*
 * Weekly counterpart of the daily claimed result, with the same Success and Error shapes, each
 * keyed by a date.
 */
package co.sytario.work.app.services.shifts

import java.util.Date

sealed class WeeklyClaimedShiftServiceResult {
    class Success(val date: Date, val shiftList: List<ClaimedShift>, val totalShifts: Int) : WeeklyClaimedShiftServiceResult()
    class Error(val date: Date) : WeeklyClaimedShiftServiceResult()
}
