/*
 * Snackbar choices: none, a shift history error flagged by first page, or a message-carrying
 * error.
 */
package co.sytario.work.app.views.shifthistory

sealed class SnackbarState {
    class None : SnackbarState()
    data class ShiftHistoryError(
        val firstPage: Boolean
    ) : SnackbarState()
    data class VensureError(
        val message: String
    ) : SnackbarState()
}
