/*
 * Holds one tag from toEnums, its resolved type and text value, parcelable via @Parcelize.
 */
package co.sytario.work.app.views.shared

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ShiftTagViewModel(val type: ShiftTagType, val value: String) : Parcelable
