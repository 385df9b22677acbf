/*
 * Three load phases; StrikeActivity finishes or shows a fragment only once the phase is past
 * InitialLoad.
 */
package co.sytario.work.app.views.strikes

sealed class LoadingState {
    class InitialLoad : LoadingState()
    class Loading : LoadingState()
    class FinishedLoad : LoadingState()
}
