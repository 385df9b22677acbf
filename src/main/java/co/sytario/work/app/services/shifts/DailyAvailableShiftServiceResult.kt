/*
 * Outcome for one day's available shifts; both cases carry the date, so an Error still names its
 * day.
 */
package co.sytario.work.app.services.shifts

import java.util.Date

sealed class DailyAvailableShiftServiceResult {
    data class Success(val date: Date, val shiftList: List<AvailableShift>) : DailyAvailableShiftServiceResult()
    data class Error(val date: Date) : DailyAvailableShiftServiceResult()
}
