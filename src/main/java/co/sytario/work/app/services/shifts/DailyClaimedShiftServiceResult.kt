/*
 * Outcome for one day's claimed shifts, with a separate totalShifts count on success; these are
 * plain classes, so equality is by identity.
 */
package co.sytario.work.app.services.shifts

import java.util.Date

sealed class DailyClaimedShiftServiceResult {
    class Success(val date: Date, val shiftList: List<ClaimedShift>, val totalShifts: Int) : DailyClaimedShiftServiceResult()
    class Error(val date: Date) : DailyClaimedShiftServiceResult()
}
