/*
 * Outcome of loading shift details: the response on success, or the requested shift id on failure.
 */
package co.sytario.work.app.services.shiftdetail

import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailResponse

sealed class ShiftDetailServiceResult {
    data class Success(val shiftDetailResponse: ShiftDetailResponse) : ShiftDetailServiceResult()

    /**
     * errorType is nullable, so callers may pass null explicitly; leaving it out gives DEFAULT.
     */
    data class Error(val shiftId: String, val errorType: ErrorType? = ErrorType.DEFAULT) : ShiftDetailServiceResult()
}
