/*
 * Carries one claimed shift's display fields as ready-made strings, keyed by shiftId, with its
 * date split into separate weekday, day and month texts.
 */
package co.sytario.work.app.views.dashboard.viewmodels

data class ClaimedShiftListItem(
    val shiftId: String,
    val titleText: String,
    val employerText: String,
    val locationText: String,
    val distanceText: String,
    val dayOfWeekText: String,
    val dayOfMonthText: String,
    val monthOfYearText: String,
    val shiftTimesText: String
)
