/*
 * getAvailableShifts returns nothing, so the results of a request with its filters, page index,
 * excluded ids and optional location can only reach callers through the availableShifts stream.
 */
package co.sytario.work.app.services.shifts

import co.sytario.work.app.views.availableshiftlist.FilterItem
import io.reactivex.Observable

interface IAvailableShiftService {
    fun getAvailableShifts(
        filterList: List<FilterItem>,
        pageIndex: Int,
        totalItems: Int,
        excludeShiftIds: List<String>,
        locationId: String?
    )

    fun availableShifts(): Observable<AvailableShiftServiceResult>
}
