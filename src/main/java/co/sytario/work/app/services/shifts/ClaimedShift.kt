/*
 * Describes one claimed shift; distanceInMiles is nullable, and startDate is the only property
 * that can be reassigned after construction.
 */
package co.sytario.work.app.services.shifts

import java.util.Date

data class ClaimedShift (val id: String,
                         val name: String,
                         val brandName: String,
                         val locationName: String,
                         val distanceInMiles: Double?,
                         var startDate: Date,
                         val endDate: Date)
