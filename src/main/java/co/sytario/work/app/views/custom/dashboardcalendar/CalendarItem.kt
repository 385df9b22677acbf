package co.sytario.work.app.views.custom.dashboardcalendar

import java.util.Date

/**
 * One day of the dashboard's week strip; hasShift marks a day with a claimed shift.
 */
data class CalendarItem(val date: Date, val hasShift: Boolean)
