/*
 * Immutable value holding an optional date, estimated pay and minute offset, each of which may be
 * null.
 */
package co.sytario.work.app.views.detail.shiftdetail

import java.util.Date

data class FlexStartOption(
    val date:Date?,
    val estimatedPay: Double?,
    val minuteOffset: Int?
)
