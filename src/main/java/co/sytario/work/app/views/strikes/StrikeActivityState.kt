/*
 * Holds the strike screen's immutable MVI state: the list of strikes shown and the current loading
 * state.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.services.coordinators.global.Strike

import com.coreyhorn.mvpiframework.MVIState

data class StrikeActivityState(
    val strikes: List<Strike>,
    val loadingState: LoadingState,
): MVIState() {
    companion object {
        /**
         * Starts with an empty strike list and the InitialLoad loading state.
         */
        fun initial() = StrikeActivityState(
            strikes = listOf(),
            loadingState = LoadingState.InitialLoad(),
        )
    }
}
