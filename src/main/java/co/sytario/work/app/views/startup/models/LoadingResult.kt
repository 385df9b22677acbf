/*
 * Results that drive the loading state: remote config fetch progress, the Google Play connection
 * outcome with its integer code, and an update result wrapped in ActivityResult.
 */
package co.sytario.work.app.views.startup.models

import co.sytario.work.app.services.coordinators.ActivityResult
import com.coreyhorn.mvpiframework.MVIResult

sealed class LoadingResult : MVIResult() {
    class RemoteConfigLoadingInProgress: LoadingResult()
    class RemoteConfigFetchSuccess: LoadingResult()
    class RemoteConfigFetchFailure: LoadingResult()
    class GooglePlayConnectionSuccess: LoadingResult()
    data class GooglePlayConnectionFailure(val connectionResult: Int): LoadingResult()
    data class GooglePlayUpdateResult(val activityResult: ActivityResult): LoadingResult()
}
