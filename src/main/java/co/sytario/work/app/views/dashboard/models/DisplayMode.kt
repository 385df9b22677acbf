/*
 * Sealed set of list modes: the daily modes are keyed by a date, and the claimed-total modes carry
 * an overall count.
 */
package co.sytario.work.app.views.dashboard.models

import java.util.Date

sealed class DisplayMode {
    data class DailyAvailable(val date: Date, val hasShifts: Boolean): DisplayMode()
    data class DailyClaimed(val date: Date): DisplayMode()
    data class UpcomingClaimed(val overallCount: Int): DisplayMode()
    data class AllClaimed(val overallCount: Int): DisplayMode()
}
