/*
 * Defines the closed set of Parcelable entries for a shift history list: four header variants and
 * three payment variants, each payment variant wrapping a PaymentItem.
 */
package co.sytario.work.app.views.shifthistory

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

sealed class ShiftHistoryItem : Parcelable {

    /**
     * Not a data class and has no fields, so two PendingHeader instances compare only by identity.
     */
    @Parcelize
    class PendingHeader : ShiftHistoryItem()

    @Parcelize
    data class TextHeader(val text: String) : ShiftHistoryItem()

    @Parcelize
    data class ShiftPayment(
        val shiftId: String?,
        val paymentItem: PaymentItem
    ) : ShiftHistoryItem()

    @Parcelize
    data class SummaryHeader(val headerState: ShiftHistoryHeaderState) : ShiftHistoryItem()

    @Parcelize
    data class MilestonePayment(val paymentItem: PaymentItem) : ShiftHistoryItem()

    @Parcelize
    data class ReferralPayment(val paymentItem: PaymentItem) : ShiftHistoryItem()
}
