/*
 * Logs force-update events through the shared event handler. The log name comes from the event
 * type and, for accept and dismiss, from whether the soft or hard dialog was showing. Accept or
 * dismiss with a hidden dialog logs nothing, and so does reevaluation. Closing the app uses a
 * separate handler method with a fixed name.
 */
package co.sytario.work.app.views.startup.models

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

fun logEvent(event: ForceUpdateEvent) {
    // When Services.eventHandler is null, the whole body is skipped, so events go unlogged rather
    // than failing.
    Services.eventHandler?.let { eventHandler ->
        when (event) {
            is ForceUpdateEvent.AcceptUpgrade -> when (event.dialogState) {
                is DialogState.ShowSoftForceUpdate -> {
                    // Example: accepting while the soft dialog shows logs Force_Soft_Accept, while
                    // the same tap with Hidden logs nothing.
                    eventHandler.logEvent(event, "Force_Soft_Accept")
                }
                is DialogState.ShowHardForceUpdate -> {
                    eventHandler.logEvent(event, "Force_Hard_Accept")
                }
                is DialogState.Hidden -> {
                    /* No op */
                }
            }
            is ForceUpdateEvent.DismissUpgrade -> when (event.dialogState) {
                is DialogState.ShowSoftForceUpdate -> {
                    eventHandler.logEvent(event, "Force_Soft_Dismiss")
                }
                is DialogState.ShowHardForceUpdate -> {
                    eventHandler.logEvent(event, "Force_Hard_Dismiss")
                }
                is DialogState.Hidden -> {
                    /* No op */
                }
            }
            is ForceUpdateEvent.CloseApplication -> eventHandler.logObfuscatedEvent("Shift_DropRsnSubmit_Tap")
            is ForceUpdateEvent.ReevaluateConditionsMet -> { /* no op */ }
        }.exhaustive
    }
}
