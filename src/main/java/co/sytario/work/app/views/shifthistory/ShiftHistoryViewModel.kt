/*
 * Pairs an optional last payment date with its payment items.
 */
package co.sytario.work.app.views.shifthistory

import java.util.Date

data class ShiftHistoryViewModel(
    val lastPaymentDate: Date?,
    val payments: List<PaymentItem>
)
