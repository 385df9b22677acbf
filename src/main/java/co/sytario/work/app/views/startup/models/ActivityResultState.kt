/*
 * Holds either no activity result or a Returned wrapping the ActivityResult that came back.
 */
package co.sytario.work.app.views.startup.models

import co.sytario.work.app.services.coordinators.ActivityResult

sealed class ActivityResultState {
    class None : ActivityResultState()

    data class Returned(
        val activityResult: ActivityResult
    ) : ActivityResultState()
}
