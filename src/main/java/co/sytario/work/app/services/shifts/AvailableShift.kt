/*
 * Holds one open shift as shown to a worker, with its place, pay, timing, tags and match state.
 */
package co.sytario.work.app.services.shifts

import co.sytario.work.app.services.shared.ShiftTag
import java.util.Date

/**
 * Distance, total wage, logo, tags and the other worker's name may be null, but hourly wage and
 * both dates are never null.
 */
data class AvailableShift (
    val id: String,
    val name: String,
    val brandName: String,
    val logoUrl: String?,
    val locationName: String,
    val distanceInMiles: Double?,
    val hourlyWage: Double,
    val totalWage: Double?,
    var startDate: Date,
    val endDate: Date,
    val isMatched: Boolean,
    val tags: List<ShiftTag>?,
    val otherWorkerClaimedName: String?
)
