/*
 * Startup force-update screen state, pairing a navigation decision with dialog visibility; idle()
 * supplies the starting value.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIState

data class ForceUpdateState(
    val navigationState: NavigationState,
    val dialogState: DialogState
) : MVIState() {
    companion object {
        /**
         * Starting value: navigation is still being evaluated and no dialog is shown.
         */
        fun idle(): ForceUpdateState {
            return ForceUpdateState(
                navigationState = NavigationState.EvaluationInProgress(),
                dialogState = DialogState.Hidden()
            )
        }
    }
}
