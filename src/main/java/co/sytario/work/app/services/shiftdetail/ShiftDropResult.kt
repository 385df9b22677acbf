/*
 * Outcome of dropping a shift, confirmed or failed; both cases expose the shift id through the
 * shared abstract property.
 */
package co.sytario.work.app.services.shiftdetail

import co.sytario.work.app.services.ErrorType

sealed class ShiftDropResult {

    abstract val shiftId: String

    data class DropConfirmed(override val shiftId: String) : ShiftDropResult()

    data class Error(override val shiftId: String, val errorType: ErrorType? = ErrorType.DEFAULT) : ShiftDropResult()
}
