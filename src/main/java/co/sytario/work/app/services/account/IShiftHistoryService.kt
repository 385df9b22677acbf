/*
 * Requests shift history by index and pageSize; outcomes arrive on shiftHistoryResults, not as
 * return values.
 */
package co.sytario.work.app.services.account

import io.reactivex.Observable

interface IShiftHistoryService {
    fun getShiftHistory(index: Int, pageSize: Int)
    fun shiftHistoryResults(): Observable<ShiftHistoryServiceResult>
}
