/*
 * Outcome of joining a shift's waitlist: both cases carry the shift id, and a failure defaults to
 * ErrorType.DEFAULT.
 */
package co.sytario.work.app.services.shiftdetail

import co.sytario.work.app.services.ErrorType

sealed class ShiftWaitlistJoinResult {

    abstract val shiftId: String

    data class WaitlistJoinConfirmed(override val shiftId: String) : ShiftWaitlistJoinResult()

    data class Error(override val shiftId: String, val errorType: ErrorType? = ErrorType.DEFAULT) : ShiftWaitlistJoinResult()
}
