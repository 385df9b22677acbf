/*
 * A logging hook that does nothing unless Services.eventHandler is set; exhaustive forces a branch
 * for every event, and SetStrikeList's branch is empty.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

fun logActivityEvent(event: StrikeActivityEvent) {
    if (Services.eventHandler != null) {
        when (event) {
            is StrikeActivityEvent.SetStrikeList -> { }
        }.exhaustive
    }
}
