/*
 * Converts an AvailableShift into the display-ready AvailableShiftListItem, turning its distance,
 * dates and wages into text. Fields the list shows as-is are passed straight through.
 */
package co.sytario.work.app.views.availableshiftlist.models

import co.sytario.work.app.extensions.getTimeAndPeriodString
import co.sytario.work.app.extensions.getWeekdayMonthDayString
import co.sytario.work.app.services.adapters.getDollarString
import co.sytario.work.app.services.shifts.AvailableShift
import co.sytario.work.app.views.shared.toEnums

fun AvailableShift.toAvailableShiftItem(): AvailableShiftListItem {
    return AvailableShiftListItem(
        shiftId = id,
        logoUrl = logoUrl,
        locationName = locationName,
        shiftName = name,
        brandName = brandName,
        distanceText = this.distanceInMiles?.toTenths()?.toString(),
        dateText = this.startDate.getWeekdayMonthDayString(),
        shiftTimesText = "${this.startDate.getTimeAndPeriodString()} - ${this.endDate.getTimeAndPeriodString()}",
        totalWage = this.totalWage?.getDollarString() ?: "",
        hourlyWage = this.hourlyWage.getDollarString(),
        isMatched = isMatched,
        tags = tags.toEnums(),
        otherWorkerClaimedName = otherWorkerClaimedName,
    )
}

/**
 * Rounds half up to one decimal by scaling: 3.46 becomes 34.6, rounds to 35, and 35 / 10.0 gives
 * 3.5.
 */
fun Double.toTenths(): Double{
    return Math.round(this * 10.0)/ 10.0
}
