/*
 * Sends analytics for strike screen events, logging only the three tap events by name.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

fun logEvent(event: StrikeEvent) {
    // Nothing is logged when no event handler is set.
    Services.eventHandler?.run {
        // Using the when as a receiver makes it an expression, so every StrikeEvent subtype needs
        // a branch. The two-argument logEvent calls resolve to the handler's method.
        when (event) {
            is StrikeEvent.LoadStrike -> {
            }
            is StrikeEvent.TapContact -> {
                logEvent(event, "Strike_Contact_Tap")
            }
            is StrikeEvent.TapAcknowledge -> {
                logEvent(event, "Strike_Acknowledge_Tap")
            }
            is StrikeEvent.TapRetry -> {
                logEvent(event, "Strike_Retry_Tap")
            }
            is StrikeEvent.Navigated -> {
            }
            is StrikeEvent.SnackbarShown -> {
            }
        }.exhaustive
    }
}
