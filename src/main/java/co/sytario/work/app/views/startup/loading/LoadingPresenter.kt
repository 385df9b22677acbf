/*
 * Turns loading-screen events into LoadingState through an MVI view model. Incoming events are
 * logged and handed to a LoadingInteractor, which supplies the LoadingResult stream. resultToState
 * then folds each result into the previous state. Most results copy the previous state and change
 * one field, but the remote-config in-progress result rebuilds the state from
 * LoadingState.loading().
 */
package co.sytario.work.app.views.startup.loading

import co.sytario.work.app.views.startup.models.ActivityResultState
import co.sytario.work.app.views.startup.models.GooglePlayConnectionState
import co.sytario.work.app.views.startup.models.LoadingEvent
import co.sytario.work.app.views.startup.models.LoadingResult
import co.sytario.work.app.views.startup.models.LoadingState
import co.sytario.work.app.views.startup.models.RemoteConfigFetchState
import co.sytario.work.app.views.startup.models.logEvent

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

class LoadingPresenter : MVIViewModel<LoadingEvent, LoadingResult, LoadingState>() {

    /**
     * The same events stream feeds both the logging subscription below and the interactor.
     */
    override fun provideInteractor(events: Observable<LoadingEvent>): MVIInteractor<LoadingEvent, LoadingResult> {
        events
            .doOnNext { event ->
                logEvent(event)
            }
            .subscribe() // Subscribed here so every event gets logged.
        return LoadingInteractor(events)
    }

    /**
     * Fetch success and failure both clear progressShowing, so the spinner hides whichever way the
     * fetch ends. Google Play results keep it as it was. For example, a state with progressShowing
     * true that gets GooglePlayConnectionSuccess keeps progressShowing true.
     */
    override fun resultToState(
        previousState: LoadingState,
        result: LoadingResult
    ): LoadingState =
        when (result) {
            is LoadingResult.RemoteConfigLoadingInProgress -> LoadingState.loading()
            is LoadingResult.GooglePlayConnectionSuccess -> previousState.copy(
                googlePlayConnectionState = GooglePlayConnectionState.Success()
            )
            is LoadingResult.GooglePlayConnectionFailure -> previousState.copy(
                googlePlayConnectionState = GooglePlayConnectionState.Failure(result.connectionResult)
            )
            is LoadingResult.RemoteConfigFetchSuccess -> previousState.copy(
                progressShowing = false,
                remoteConfigFetchState = RemoteConfigFetchState.Success()
            )
            is LoadingResult.RemoteConfigFetchFailure -> previousState.copy(
                progressShowing = false,
                remoteConfigFetchState = RemoteConfigFetchState.Failure()
            )
            is LoadingResult.GooglePlayUpdateResult -> previousState.copy(
                activityResultState = ActivityResultState.Returned(result.activityResult)
            )
        }
}
