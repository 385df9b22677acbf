/*
 * Failure carries an isAccepted flag and compares by value; None is a plain marker.
 */
package co.sytario.work.app.views.strikes

sealed class SnackbarState {
    data class Failure(
            val isAccepted: Boolean
    ) : SnackbarState()
    class None : SnackbarState()
}
