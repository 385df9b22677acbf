/*
 * Maps each dashboard event to an analytics event name and sends it to the shared event handler,
 * if one is set.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

// region Event Handler
fun logEvent(event: DashboardEvent) {
    // Does nothing when the handler is null; inside run the handler is the receiver, so the
    // two-argument logEvent calls are made on it.
    Services.eventHandler?.run {
        // Accessing exhaustive makes this when an expression, so Kotlin requires a branch for
        // every DashboardEvent subtype; Navigated, TryLoad and SnackbarShown have empty branches
        // and log nothing.
        when (event) {
            is DashboardEvent.Navigated -> {
            }
            is DashboardEvent.TapClaimedShift -> logEvent(event, "Main_ClaimedShift_Tap")
            is DashboardEvent.TapAvailableShift -> logEvent(
                    event,
                    "Main_SuggestedShift_Tap"
            )
            is DashboardEvent.TryLoad -> {
            }
            is DashboardEvent.TapRetry -> logEvent(event, "Main_Cal_SnackbarRetry_Tap")
            is DashboardEvent.SwipeToRefresh -> logEvent(event, "Main_PullRefresh")
            is DashboardEvent.SelectDate -> logEvent(event, "Main_Cal_Date_Tap")
            is DashboardEvent.ViewAll -> logEvent(event, "Main_Cal_ViewAll_Tap")
            is DashboardEvent.ViewUpcoming -> logEvent(event, "Main_Cal_WeekView_Tap")
            is DashboardEvent.SnackbarShown -> {
            }
            is DashboardEvent.TapClaimShiftsCard -> logEvent(
                    event,
                    "Main_AvailableShiftsBtn_Tap"
            )
        }.exhaustive
    }
}
// endregion
