/*
 * Sends each config override event to the shared event handler under its own log name. Nothing is
 * logged when Services.eventHandler is null.
 */
package co.sytario.work.app.views.startup.models

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

fun logEvent(event: ConfigOverrideEvent) {
    Services.eventHandler?.let { eventHandler ->
        when (event) {
            is ConfigOverrideEvent.SaveConfigTap -> eventHandler.logEvent(event, "Config_Save_Tap")
        }.exhaustive
    }
}
