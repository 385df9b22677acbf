/*
 * Sealed set of MVI events for shift history; logEvent maps each one to an analytics name and
 * skips SnackbarShown and Navigated.
 */
package co.sytario.work.app.views.shifthistory

import com.coreyhorn.mvpiframework.MVIEvent

sealed class ShiftHistoryEvent: MVIEvent() {
    class TapYtd: ShiftHistoryEvent()
    class TapThirtyDays: ShiftHistoryEvent()
    class TapAllTime: ShiftHistoryEvent()
    class TapVensure: ShiftHistoryEvent()
    /**
     * A data class, so taps on the same shiftId compare equal; the plain subclasses compare by
     * identity.
     */
    data class TapPayment(val shiftId: String): ShiftHistoryEvent()
    class TapRetry: ShiftHistoryEvent()
    class SwipeToRefresh: ShiftHistoryEvent()
    class PageThresholdReached: ShiftHistoryEvent()
    class ForcePageAttempt: ShiftHistoryEvent()
    class SnackbarShown: ShiftHistoryEvent()
    class Navigated: ShiftHistoryEvent()
}
