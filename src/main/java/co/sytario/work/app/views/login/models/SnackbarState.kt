/*
 * Sealed set of snackbar states for the login screen, with one hidden case plus one case for each
 * login outcome it can report.
 */
package co.sytario.work.app.views.login.models

sealed class SnackbarState {
    class Hidden : SnackbarState()
    class UnknownFailure : SnackbarState()
    class NetworkFailure : SnackbarState()
    class BadCredentials : SnackbarState()
    class LoginSuccess : SnackbarState()
}
