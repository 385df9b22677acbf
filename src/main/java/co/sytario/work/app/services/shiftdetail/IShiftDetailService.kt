/*
 * Each shift action is a call returning Unit whose outcome is delivered separately, on the result
 * Observable for that kind of action: details, claim, drop or waitlist join.
 */
package co.sytario.work.app.services.shiftdetail

import io.reactivex.Observable

interface IShiftDetailService {
    fun getShiftDetails(id: String, invalidateCachedWorker: Boolean = false)
    fun claimShift(id: String, minutesOffset: Int = 0)
    fun dropShift(id: String, reason: String)
    fun joinWaitlist(id: String)
    fun shiftDetailResults(): Observable<ShiftDetailServiceResult>
    fun shiftClaimResults(): Observable<ShiftClaimResult>
    fun shiftDropResults(): Observable<ShiftDropResult>
    fun shiftWaitlistJoinResults(): Observable<ShiftWaitlistJoinResult>
}
