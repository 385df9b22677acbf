package co.sytario.work.app.views.custom.dashboardcalendar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R
import co.sytario.work.app.extensions.getDayOfMonthString
import co.sytario.work.app.extensions.getDayOfWeekString
import co.sytario.work.app.extensions.isSameDay
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.Date

/**
 * A strip of day cells, one per CalendarItem. A tap selects the day and emits it on selections();
 * selectDay only moves the highlight and emits nothing.
 */
class DashboardCalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val selectionSubject = PublishSubject.create<CalendarItem>()
    private var items: List<CalendarItem> = listOf()

    var selectedDate: Date = Date()
        private set

    init {
        orientation = HORIZONTAL
    }

    fun selections(): Observable<CalendarItem> = selectionSubject

    fun setCalendarItems(items: List<CalendarItem>) {
        // Called on every render; the cells are rebuilt only when the days or their marks change.
        if (items == this.items) return
        this.items = items
        removeAllViews()
        items.forEach { item ->
            val cell = LayoutInflater.from(context).inflate(R.layout.cell_dashboard_calendar_day, this, false)
            cell.findViewById<TextView>(R.id.calendarDayOfWeek).text = item.date.getDayOfWeekString()
            cell.findViewById<TextView>(R.id.calendarDayOfMonth).text = item.date.getDayOfMonthString()
            cell.findViewById<TextView>(R.id.calendarShiftMark).visibility = if (item.hasShift) VISIBLE else INVISIBLE
            cell.setOnClickListener {
                selectDay(item.date)
                selectionSubject.onNext(item)
            }
            addView(cell)
        }
        selectDay(selectedDate)
    }

    fun selectDay(date: Date) {
        selectedDate = date
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = items[i].date.isSameDay(date)
        }
    }
}
