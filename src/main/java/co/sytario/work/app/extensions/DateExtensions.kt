/*
 * Extension helpers that turn Date values into display strings using fixed patterns. They also
 * compare dates by hours or calendar day, shift dates by whole days, clamp them to a day's start
 * or end, and parse or format request strings. Each helper builds a fresh formatter or Calendar
 * per call, so no state is shared between calls. Most use the device's default locale and time
 * zone, while formatDate pins Locale.US.
 */
package co.sytario.work.app.extensions

import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

fun Date.formatDate(outFormat: String): String {
    val dateFormat = SimpleDateFormat(outFormat, Locale.US)
    return dateFormat.format(this)
}

fun Date.getWeekdayMonthDayString(): String {
    val outFormat = SimpleDateFormat("E, MMM d")
    return outFormat.format(this)
}

fun Date.getWeekdayMonthDayTimeAndPeriodString(): String {
    val outFormat = SimpleDateFormat("EEEE, M/d, hh:mm a")
    return outFormat.format(this)
}

fun Date.getMonthString(): String {
    val outFormat = SimpleDateFormat("MMMM")
    return outFormat.format(this)
}

fun Date.getShortMonthString(): String {
    val outFormat = SimpleDateFormat("MMM")
    return outFormat.format(this)
}

fun Date.getDayOfWeekString(): String {
    val outFormat = SimpleDateFormat("E")
    return outFormat.format(this)
}

fun Date.getDayAndMonthString(): String {
    // The quoted comma is a literal, giving output such as "Tue, Mar 5".
    val outFormat = SimpleDateFormat("E',' MMM d")
    return outFormat.format(this)
}

fun Date.getDayOfMonthString(): String {
    val outFormat = SimpleDateFormat("d")
    return outFormat.format(this)
}

fun Date.getTimeAndPeriodString(): String {
    val outFormat = SimpleDateFormat("hh:mm a")
    return outFormat.format(this)
}

fun Date.getYearString(): String {
    val outFormat = SimpleDateFormat("yyyy")
    return outFormat.format(this)
}

fun Date.getTimeString(): String {
    // The pattern follows the device locale, so output looks like 3:05 PM or 15:05.
    val outFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    return outFormat.format(this)
}

fun Date?.getDayMonthDayAndYearString(): String {
    // A null receiver yields an empty string instead of throwing.
    if (this == null) return ""
    val outFormat = SimpleDateFormat("E, MMMM d, yyyy")
    return outFormat.format(this)
}

fun Date.isWithinHoursOf(date: Date, hours: Int): Boolean {
    val first = Calendar.getInstance()
    val second = Calendar.getInstance()

    first.time = this
    second.time = date

    // There are 3600000 ms in an hour, and the L suffix makes the product a Long. For example,
    // with hours = 2, dates 90 minutes apart give 5400000 < 7200000, which is true. Dates exactly
    // 2 hours apart give false.
    return abs(first.timeInMillis - second.timeInMillis) < hours * 3600000L
}

fun Date.isSameDay(date: Date): Boolean {
    val first = Calendar.getInstance()
    val second = Calendar.getInstance()

    first.time = this
    second.time = date

    // Year and day-of-year are compared in the default time zone. So 23:59 and 00:01 on the next
    // day count as different days.
    return (first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR))
}

fun Date.addDay(): Date {
    return this.addDays(1)
}

fun Date.addDays(numberOfDays: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    // Adding to DAY_OF_WEEK rolls over months and years just as DATE does, so the 31st plus 1
    // lands on the 1st of the next month. Negative counts move backward.
    cal.add(Calendar.DAY_OF_WEEK, numberOfDays)
    return cal.time
}

fun Date.getDayOfWeekShortText(): String {
    val calendar = Calendar.getInstance()
    calendar.time = this

    val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), which matches shortWeekdays, whose index 0
    // is empty.
    return DateFormatSymbols().shortWeekdays[dayOfWeek]
}

fun Date.revertToMidnight(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Zeroing HOUR_OF_DAY rather than HOUR clears afternoon hours too.
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return calendar.time
}

fun Date.advanceToDaysEnd(): Date {
    val date = this.revertToMidnight()
    val calendar = Calendar.getInstance()
    calendar.time = date
    calendar.add(Calendar.DATE, 1)
    // Next midnight minus one second gives 23:59:59 of the same day, with milliseconds left at 0.
    calendar.add(Calendar.SECOND, -1)
    return calendar.time
}

fun Date.formatForMpiRequest(): String {
    return getMpiDateFormat().format(this)
}

fun String.getDateFromString(): Date {
    val dateFormat = SimpleDateFormat("MM/dd/yyyy")
    // Throws ParseException when the text does not begin with a MM/dd/yyyy value. The result is
    // local midnight of the parsed day.
    return dateFormat.parse(this)
}

private fun getMpiDateFormat(): SimpleDateFormat {

    // The Z symbol writes the numeric zone offset without a colon, such as -0500, using the
    // default zone.
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
}
