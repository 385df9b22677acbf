/*
 * Outcomes of one shift-claim request, each tagged with its shift id; Error defaults errorType to
 * ErrorType.DEFAULT and ClaimConfirmed may carry null content.
 */
package co.sytario.work.app.services.shiftdetail

import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailContent

sealed class ShiftClaimResult {
abstract val shiftId:String

data class Error(override val shiftId:String, val errorType : ErrorType? = ErrorType.DEFAULT):ShiftClaimResult()

data class ClaimConflict(override val shiftId:String):ShiftClaimResult()
data class ClaimConfirmed(override val shiftId:String,val content : ShiftDetailContent?):ShiftClaimResult()

}
