/*
 * Parcelable payment row whose natural order puts pending payments first, then settled ones,
 * newest date first within each group; the shift history adapter sorts with this order before
 * grouping rows.
 */
package co.sytario.work.app.views.shifthistory

import android.os.Parcelable
import co.sytario.work.app.services.account.PaymentType
import co.sytario.work.app.services.account.Status
import java.util.Date
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PaymentItem(
    val id: String?,
    val name: String,
    val description: String,
    val date: Date,
    val earned: Double,
    val type: PaymentType,
    val status: Status,
    val pending: Boolean
) : Comparable<PaymentItem>, Parcelable {
    override fun compareTo(other: PaymentItem): Int {
        // A pending item sorts ahead of any settled one, whatever the dates.
        if (pending) {
            if (!other.pending) return -1

            // Pending items with equal dates compare as 0, like settled ones.
            return if (date.after(other.date)) {
                -1
            } else if (date == other.date) {
                0
            } else {
                1
            }
        }

        // Reached only when this item is settled, so a pending other must come first.
        if (other.pending) return 1

        // Settled items sort newest first: a later date against an earlier one gives -1, equal
        // dates give 0.
        return when {
            this.date == other.date -> {
                0
            }
            this.date.after(other.date) -> {
                -1
            }
            else -> {
                1
            }
        }
    }
}
