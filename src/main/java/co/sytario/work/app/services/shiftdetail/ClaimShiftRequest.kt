/*
 * Wraps the single whole-minute offset chosen when claiming a shift with a flexible start.
 */
package co.sytario.work.app.services.shiftdetail

data class ClaimShiftRequest(
    val flexMinutesOffset: Int
)
