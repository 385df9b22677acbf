/*
 * Handles a LoadingEvent, returning at once without further work when Services.eventHandler is
 * null.
 */
package co.sytario.work.app.views.startup.models

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

fun logEvent(event: LoadingEvent) {
    val eventHandler = Services.eventHandler ?: return
    when (event) {
        is LoadingEvent.GooglePlayServicesFixed -> {
        }
    }.exhaustive
}
