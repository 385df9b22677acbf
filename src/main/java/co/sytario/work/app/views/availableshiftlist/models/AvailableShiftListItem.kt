/*
 * Holds one shift's display-ready text and flags as an immutable Parcelable value for passing in a
 * Bundle or Intent.
 */
package co.sytario.work.app.views.availableshiftlist.models

import android.os.Parcelable
import co.sytario.work.app.views.shared.ShiftTagViewModel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AvailableShiftListItem(
    val shiftId: String,
    val logoUrl: String?,
    val locationName: String,
    val shiftName: String,
    val brandName: String,
    val distanceText: String?,
    val dateText: String,
    val shiftTimesText: String,
    val totalWage: String,
    val hourlyWage: String,
    val isMatched: Boolean,
    val tags: List<ShiftTagViewModel>,
    val otherWorkerClaimedName: String?
) : Parcelable
