/*
 * Holds a page index and the loaded shift items as a Parcelable, so both can be saved.
 */
package co.sytario.work.app.views.availableshiftlist

import android.os.Parcelable
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftListItem
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RecyclerViewState(val pageIndex: Int, val availableShifts: ArrayList<AvailableShiftListItem>):Parcelable
