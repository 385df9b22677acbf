/*
 * Sealed set of loading phases, separating the first page of results from pages fetched while
 * scrolling, with separate error states for each.
 */
package co.sytario.work.app.views.availableshiftlist.models

sealed class LoadingState {
    class LoadingInitialResults(): LoadingState()
    class LoadingScrolledResults(): LoadingState()
    class LoadedInitialResults(): LoadingState()
    class LoadedScrolledResults(): LoadingState()
    class InfiniteScrollError(): LoadingState()
    class Error(): LoadingState()
}
