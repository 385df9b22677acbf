/*
 * Parcelable header values: an amount split into dollar and cent strings, descriptor text and an
 * active radio button.
 */
package co.sytario.work.app.views.shifthistory

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ShiftHistoryHeaderState(
    val cashAmountDollars: String,
    val cashAmountCents: String,
    val descriptorText: String,
    val activeRadioButton: Int
): Parcelable
