/*
 * Snapshot of the config override screen: the progress flag, the update status and the config
 * pairs it shows.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIState

data class ConfigOverrideState(
    val progressShowing: Boolean,
    val updateConfigState: UpdateConfigState,
    val configurationList: List<Pair<String, String>>
) : MVIState() {
    companion object {
        /**
         * Loading state: spinner on, update in progress, no config pairs yet.
         */
        fun loading() =
            ConfigOverrideState(
                true,
                UpdateConfigState.InProgress(),
                emptyList()
            )
    }
}
