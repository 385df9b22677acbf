/*
 * Parcelable filter entry whose selection flag can be flipped in place; the constants are type
 * strings matched against type.
 */
package co.sytario.work.app.views.availableshiftlist

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

const val MATCH_AVAILABILITY: String = "MATCH_AVAILABILITY"
const val INCLUDE_FILLED: String = "INCLUDE_FILLED"
const val LOCATION = "LOCATION"

@Parcelize
data class FilterItem(
    val displayValue: String,
    val type: String,
    var isSelected: Boolean,
    val isMultiSelect: Boolean = false
) : Comparable<FilterItem>, Parcelable {

    fun toggleSelected() {
        isSelected = !(isSelected)
    }

    /**
     * Selected items come first, then case-sensitive text order: a selected "Zoo" precedes an
     * unselected "Apple", and unselected "B" precedes "a".
     */
    override fun compareTo(other: FilterItem): Int {
        if (this.isSelected && !other.isSelected) return -1
        if (!this.isSelected && other.isSelected) return 1
        return this.displayValue.compareTo(other.displayValue)
    }
}
