/*
 * Two payload-free cases, declared as classes: separate None instances compare unequal.
 */
package co.sytario.work.app.views.dashboard.models

sealed class SnackbarState {
    class None : SnackbarState()
    class ShowSnackbar : SnackbarState()
}
