/*
 * Calendar snapshot holding the first shown date, the selected date and the items to draw.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.views.custom.dashboardcalendar.CalendarItem
import java.util.Date

data class CalendarState(val startDate: Date,
                         val selectedDate: Date,
                         val calendarItems: List<CalendarItem>)
