/*
 * Wraps the non-null reason that must be given when dropping a shift.
 */
package co.sytario.work.app.services.shiftdetail

data class DropShiftRequest(
    val reason: String
)
