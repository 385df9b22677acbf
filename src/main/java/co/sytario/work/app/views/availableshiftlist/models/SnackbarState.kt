/*
 * Snackbar requests: either show nothing or show a snackbar.
 */
package co.sytario.work.app.views.availableshiftlist.models

sealed class SnackbarState {
    class None: SnackbarState()
    class ShowSnackbar(): SnackbarState()
}
