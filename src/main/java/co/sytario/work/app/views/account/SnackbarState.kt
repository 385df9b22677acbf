/*
 * Which snackbar to show, if any; PeoError's message may be null.
 */
package co.sytario.work.app.views.account

sealed class SnackbarState {
    class None : SnackbarState()
    class LoadingError : SnackbarState()
    data class PeoError(val message: String?) : SnackbarState()
}
