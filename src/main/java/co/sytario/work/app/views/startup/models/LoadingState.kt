/*
 * Loading screen state that combines progress visibility with the progress of the remote config
 * fetch, the Google Play connection and the activity result.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIState

data class LoadingState(
    val progressShowing: Boolean,
    val remoteConfigFetchState: RemoteConfigFetchState,
    val googlePlayConnectionState: GooglePlayConnectionState,
    val activityResultState: ActivityResultState
): MVIState() {
    companion object {
        /**
         * Initial state: progress is shown, the config fetch and the Google Play connection are
         * both in progress, and the activity result state is None.
         */
        fun loading(): LoadingState {
            return LoadingState(
                progressShowing = true,
                remoteConfigFetchState = RemoteConfigFetchState.InProgress(),
                googlePlayConnectionState = GooglePlayConnectionState.InProgress(),
                activityResultState = ActivityResultState.None()
            )
        }
    }
}
