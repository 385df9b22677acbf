/*
 * Claimed shifts can be requested for all dates, for one day or for a week, and each getter
 * returns nothing, so results arrive only on the matching Observable.
 */
package co.sytario.work.app.services.shifts

import io.reactivex.Observable
import java.util.Date

interface IClaimedShiftService {
    fun allClaimedShifts(): Observable<AllClaimedShiftServiceResult>
    fun dailyClaimedShifts(): Observable<DailyClaimedShiftServiceResult>
    fun weeklyClaimedShifts(): Observable<WeeklyClaimedShiftServiceResult>

    fun getAllClaimedShifts()
    fun getClaimedShiftsForDay(date: Date)
    fun getClaimedShiftsForWeek(startDate: Date)
}
