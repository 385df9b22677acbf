/*
 * Formatting helpers turning Date and Double values into display text, plus a check on the
 * distance between two times. Each call builds a fresh formatter, so no formatter state is shared
 * between calls. Only formatDate pins Locale.US; the others use the device's default locale and
 * time zone.
 */
package co.sytario.work.app.services.adapters

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

fun Date.formatDate(outFormat: String): String
{
    return SimpleDateFormat(outFormat, Locale.US).format(this)
}

fun Date.getWeekdayMonthDayString(): String {
    return SimpleDateFormat("E, MMM d").format(this)
}

fun Date.getWeekdayMonthDayAtTimeString(): String {
    return "${SimpleDateFormat("EEEE, MMM d").format(this)} @ ${SimpleDateFormat("h:mm a").format(this)}"
}

fun Date.getWeekdayMonthDayTimeAndPeriodString(): String {
    return SimpleDateFormat("EEEE, M/d, hh:mm a").format(this)
}

fun Date.getMonthString(): String {
    return SimpleDateFormat("MMMM").format(this)
}

fun Date.getShortMonthString(): String {
    return SimpleDateFormat("MMM").format(this)
}

fun Date.getDayOfWeekString(): String {
    return SimpleDateFormat("E").format(this)
}

fun Date.getDayOfMonthString(): String {
    return SimpleDateFormat("d").format(this)
}

fun Date.getTimeAndPeriodString(): String {
    return SimpleDateFormat("hh:mm a").format(this)
}

fun Date.getYearString(): String {
    return SimpleDateFormat("yyyy").format(this)
}

fun Date.isWithinHoursOf(date: Date, hours: Int):Boolean {
    val cal1 = Calendar.getInstance().apply { time = this@isWithinHoursOf }
    val cal2 = Calendar.getInstance().apply { time = date }

    // The limit is computed in Long milliseconds, e.g. hours = 2 gives 7,200,000; the comparison
    // is strict, so a gap of exactly two hours returns false.
    return abs(cal1.timeInMillis - cal2.timeInMillis) < hours*1000L*60*60
}

/**
 * Null yields an empty string; whole amounts drop the cents, e.g. 5.0 gives $5 in a US locale
 * while 5.5 gives $5.50.
 */
fun Double?.getDollarString(): String = when(this) {
    null -> ""
    else -> NumberFormat.getCurrencyInstance().apply { minimumFractionDigits = if (this@getDollarString % 1 != 0.0) { 2 } else { 0 } }.format(this)
}

/**
 * Treats the value as a fraction, so 0.25 formats as 25%.
 */
fun Double.getPercentage(): String {
    return NumberFormat.getPercentInstance().format(this)
}
