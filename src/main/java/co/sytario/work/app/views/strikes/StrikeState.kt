/*
 * Holds the strike screen's immutable view state, changed only through copies made by the
 * presenter.
 */
package co.sytario.work.app.views.strikes

import com.coreyhorn.mvpiframework.MVIState

data class StrikeState(val snackbarState: SnackbarState, val ackActionState: AckActionState, val navigationState: NavigationState, val connectivityAlertVisible: Boolean = false) : MVIState() {
    companion object {
        /**
         * Starts with no snackbar, action or navigation, and the connectivity alert hidden by
         * default.
         */
        fun initial() = StrikeState(SnackbarState.None(), AckActionState.None(), NavigationState.None())
    }
}
