/*
 * Strike record with a count, an optional date, a brand and a reason; @Parcelize makes it passable
 * between Android components.
 */
package co.sytario.work.app.services.coordinators.global

import android.os.Parcelable
import java.util.Date
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Strike(
    val id: String,
    val date: Date?,
    val strikeCount: Int,
    val brandName: String,
    val reason: String

) : Parcelable
