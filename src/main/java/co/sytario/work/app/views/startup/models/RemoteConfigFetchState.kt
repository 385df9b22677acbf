/*
 * Three stages of a remote config fetch, held by LoadingState.
 */
package co.sytario.work.app.views.startup.models

sealed class RemoteConfigFetchState {
    class InProgress: RemoteConfigFetchState()
    class Success: RemoteConfigFetchState()
    class Failure: RemoteConfigFetchState()
}
