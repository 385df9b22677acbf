package co.sytario.work.app.views.shifthistory

import co.sytario.work.app.services.account.EarningsData
import co.sytario.work.app.services.account.PaymentResponse
import co.sytario.work.app.services.account.PaymentType
import co.sytario.work.app.services.account.ShiftHistoryListResponse
import java.util.Date

/**
 * Payments become the history rows, and the non-pending payment with the latest date is used as
 * lastPaymentDate.
 */
fun ShiftHistoryListResponse.toViewModel() = ShiftHistoryViewModel(
    lastPaymentDate = content.getLastPaymentDate(),
    payments = content.getItemList()
)

/**
 * A missing earnings total shows as 0.0 rather than staying null.
 */
fun EarningsData.toViewModel() = EarningsViewModel(
    thirtyDay = this.last30Days ?: 0.0,
    ytd = this.yearToDate ?: 0.0,
    total = this.allTime ?: 0.0
)

/**
 * Returns null when the list is null, empty or holds only pending payments. Otherwise it sorts
 * descending by date and returns the first, latest date.
 */
private fun List<PaymentResponse>?.getLastPaymentDate() : Date? {
    if (this != null && this.isNotEmpty()) {
        this.filter { !it.pending }.run {
            if (isNotEmpty()) {
                return this
                    .filter { !it.pending }
                    .sortedWith(compareByDescending { it.date })
                    .first()
                    .date
            }
        }
    }

    return null
}

// Converts content (List<PaymentResponse>) into a list of PaymentItems
// to display in the list
private fun List<PaymentResponse>?.getItemList() : List<PaymentItem> =
    this?.map {
        // Every row is typed SHIFT whatever the response holds. Missing name or description become
        // empty strings, and a null list gives an empty list.
        PaymentItem(
            id = it.id,
            name = it.name ?: "",
            description = it.description ?: "",
            date = it.date,
            earned = it.total,
            type = PaymentType.SHIFT,
            status = it.status,
            pending = it.pending
        )
    } ?: emptyList()
