/*
 * Sealed set of click targets for the shift history view; only Shift carries data, a shift id.
 */
package co.sytario.work.app.views.shifthistory

sealed class ShiftHistoryClick {
    class YearToDate: ShiftHistoryClick()
    class ThirtyDay: ShiftHistoryClick()
    class AllTime: ShiftHistoryClick()
    class PayChex: ShiftHistoryClick()
    /**
     * A data class, so two clicks on one id compare equal.
     */
    data class Shift(val id: String): ShiftHistoryClick()
}
