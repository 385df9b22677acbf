/*
 * Parcelable holder of a named, identified choice and whether it is selected.
 */
package co.sytario.work.app.views.custom

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Selection(val displayName : String,
                val id : String,
                val isSelected : Boolean) : Parcelable
