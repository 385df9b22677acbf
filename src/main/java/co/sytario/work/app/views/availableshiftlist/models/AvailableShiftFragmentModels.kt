/*
 * Sends an analytics name for each available-shift event through the shared event handler, and
 * maps a filter location to a view model that records whether it is selected.
 */
package co.sytario.work.app.views.availableshiftlist.models

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.shifts.FilterLocation

fun logEvent(
    event: AvailableShiftEvent
) {
    // If no event handler is set, the whole block is skipped and nothing is logged.
    Services.eventHandler?.let { eventHandler ->
        when (event) {
            is AvailableShiftEvent.Navigated -> {
                // do nothing
            }
            is AvailableShiftEvent.ChangeFilters -> eventHandler.logEvent(event, "Avail_Filters_Changed")
            is AvailableShiftEvent.ChangeLocation -> eventHandler.logEvent(event, "Avail_Location_Changed")
            is AvailableShiftEvent.SwipeToRefresh -> eventHandler.logEvent(event, "Avail_PullRefresh")
            is AvailableShiftEvent.TapSnackbarRetry -> eventHandler.logEvent(event, "Avail_SnackbarRetry_Tap")
            is AvailableShiftEvent.SnackbarShown -> {
                // do nothing
            }
            is AvailableShiftEvent.UpdateFilters -> {
                // do nothing
            }
            is AvailableShiftEvent.AddItems -> {
                // Only pages after the first are logged. For example, a page index of 2 logs the
                // page-results name without the event, and 1 logs nothing.
                if (event.pageIndex > 1) {
                    eventHandler.logObfuscatedEvent("Avail_PageResults")
                } else Unit
            }
            is AvailableShiftEvent.TapShift ->
                eventHandler.logEvent(event, "Avail_Shift_Tap")
        }.exhaustive
    }
}

/**
 * The location is marked selected when its id equals selectedId. A null selectedId matches only a
 * null id.
 */
fun FilterLocation.toViewModel(selectedId: String?): FilterLocationViewModel {
    return FilterLocationViewModel(
        this.id,
        this.name,
        this.id == selectedId
    )
}
