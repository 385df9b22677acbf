/*
 * Load phase of the account data; Error may still hold a response or null.
 */
package co.sytario.work.app.views.account

sealed class LoadingState {
    class Loading : LoadingState()
    data class Loaded(val accountResponse: AccountResponseViewModel) : LoadingState()
    data class Error(val accountResponse: AccountResponseViewModel?) : LoadingState()
}
