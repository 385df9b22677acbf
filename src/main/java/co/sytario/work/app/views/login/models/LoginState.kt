/*
 * Immutable login screen state; the derived properties expose fixed or renamed reads of the stored
 * flags to the view.
 */
package co.sytario.work.app.views.login.models

import com.coreyhorn.mvpiframework.MVIState

data class LoginState(
    val snackbarVisible: Boolean,
    val snackbarState: SnackbarState,
    val navigationState: NavigationState,
    val isResizingVideo: Boolean,
    val isOffline: Boolean
) : MVIState() {

    // The form is never locked.
    val controlsEnabled: Boolean
        get() = true

    val resizeVideo: Boolean
        get() = isResizingVideo

    val connectivityAlertVisible: Boolean
        get() = isOffline

    companion object {
        /**
         * The starting state: no snackbar, no navigation, no video resize pending and not offline.
         */
        fun idle() = LoginState(false, SnackbarState.Hidden(), NavigationState.None(), false, false)
    }
}
