package co.sytario.work.app.views.shifthistory

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

// Analytics logic
fun logEvent(event: ShiftHistoryEvent) {
    // With no event handler set, nothing is logged and the function returns Unit.
    return Services.eventHandler?.run {
        // Reading exhaustive off the result makes this when an expression. A new
        // ShiftHistoryEvent subclass then fails to compile until it gets a branch here.
        when (event) {
            is ShiftHistoryEvent.TapYtd -> logEvent(event, "History_EarnYTD_Tap")
            is ShiftHistoryEvent.TapThirtyDays -> logEvent(event, "History_Earn30Day_Tap")
            is ShiftHistoryEvent.TapAllTime -> logEvent(event, "History_EarnAll_Tap")
            is ShiftHistoryEvent.SwipeToRefresh -> logEvent(event, "History_PullRefresh")
            is ShiftHistoryEvent.TapPayment -> logEvent(event, "History_Payment_Tap")
            is ShiftHistoryEvent.TapRetry -> logEvent(event, "History_SnackbarRetry_Tap")
            is ShiftHistoryEvent.PageThresholdReached -> logEvent(event, "History_PageResults")
            is ShiftHistoryEvent.ForcePageAttempt -> logEvent(event, "History_SnackbarRetry_Tap")
            is ShiftHistoryEvent.TapVensure -> logEvent(event, "History_Vensure_Tap")
            // Skip logging for showing the snackbar or navigation
            is ShiftHistoryEvent.SnackbarShown,
            is ShiftHistoryEvent.Navigated -> {}
        }.exhaustive
    } ?: Unit
}
