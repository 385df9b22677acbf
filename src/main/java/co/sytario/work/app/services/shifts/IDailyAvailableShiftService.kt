/*
 * getDailyAvailableShifts returns nothing; its outcome comes back as a
 * DailyAvailableShiftServiceResult on the dailyAvailableShifts stream.
 */
package co.sytario.work.app.services.shifts

import io.reactivex.Observable
import java.util.Date

interface IDailyAvailableShiftService {
    fun getDailyAvailableShifts(date: Date, showOnlyMatches: Boolean)
    fun dailyAvailableShifts(): Observable<DailyAvailableShiftServiceResult>
}
