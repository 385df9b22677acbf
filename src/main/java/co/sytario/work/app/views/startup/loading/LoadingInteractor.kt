/*
 * Turns remote config results, Google Play results and forwarded activity results into
 * LoadingResult values and pushes them into the MVI pipeline. It also maps the single LoadingEvent
 * to a result. The init block wires all three sources, starts the availability check and then
 * calls connect(). Remote config fetching starts after a Google Play connection success or after
 * the GooglePlayServicesFixed event, so config loading follows the Play services check.
 */
package co.sytario.work.app.views.startup.loading

import co.sytario.work.app.extensions.merge
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.coordinators.StartupCoordinator
import co.sytario.work.app.services.startup.GooglePlayService
import co.sytario.work.app.services.startup.RemoteConfigService
import co.sytario.work.app.views.startup.models.LoadingEvent
import co.sytario.work.app.views.startup.models.LoadingResult

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.architecture.MVIInteractor

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

class LoadingInteractor(
    events: Observable<LoadingEvent>
) : MVIInteractor<LoadingEvent, LoadingResult>(events) {

    init {
        // Subscribed before any check or fetch is started, so the listener is attached when
        // results arrive; every subscription goes into disposables and is released with the
        // interactor.
        Services.remoteConfigService
            .remoteConfigResults()
            .compose(RemoteConfigTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        Services.googlePlayService
            .googlePlayResults()
            .compose(GooglePlayConfigTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // Starts the Play services check; its outcome arrives through the googlePlayResults
        // subscription above.
        Services.googlePlayService.fetchGoogleApiAvailability()

        // Activity results are wrapped unfiltered, because the fragment checks the request and
        // result codes. This stream has no observeOn, so results are pushed on whatever thread the
        // coordinator emits on.
        StartupCoordinator
            .activityResults()
            .map { LoadingResult.GooglePlayUpdateResult(it) }
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        connect()
    }

    /**
     * Starts the fetch as a side effect and returns the in-progress result at once; the outcome
     * comes back later through RemoteConfigTransformer.
     */
    override fun eventToResult(event: LoadingEvent): LoadingResult {
        return when (event) {
            is LoadingEvent.GooglePlayServicesFixed -> {
                // start kicking off the Firebase stuffs
                Services.remoteConfigService.fetchFirebaseConfigFromRemote()
                LoadingResult.RemoteConfigLoadingInProgress()
            }
        }
    }

    private class GooglePlayConfigTransformer :
        ObservableTransformer<GooglePlayService.GooglePlayResult, LoadingResult> {
        override fun apply(upstream: Observable<GooglePlayService.GooglePlayResult>): ObservableSource<LoadingResult> {
            // publish shares one upstream subscription between the two ofType branches; results of
            // any other type pass neither filter and are dropped.
            return upstream.publish { shared ->
                return@publish merge(
                    shared.ofType(GooglePlayService.GooglePlayResult.ConnectionSuccess::class.java)
                        .map {
                            // kick off the remote config
                            Services.remoteConfigService.fetchFirebaseConfigFromRemote()

                            // The fetch call sits inside map, so it runs once for each
                            // ConnectionSuccess reaching this branch.
                            LoadingResult.GooglePlayConnectionSuccess()
                        },
                    shared.ofType(GooglePlayService.GooglePlayResult.ConnectionFailure::class.java)
                        .map { LoadingResult.GooglePlayConnectionFailure(it.connectionResult) }
                )
            }
        }
    }

    private class RemoteConfigTransformer :
        ObservableTransformer<RemoteConfigService.RemoteConfigResult, LoadingResult> {
        override fun apply(upstream: Observable<RemoteConfigService.RemoteConfigResult>): ObservableSource<LoadingResult> {
            // Neither result carries data forward; each says only which outcome happened.
            return upstream.publish { shared ->
                merge(
                    shared.ofType(RemoteConfigService.RemoteConfigResult.FetchFailure::class.java)
                        .map { LoadingResult.RemoteConfigFetchFailure() },
                    shared.ofType(RemoteConfigService.RemoteConfigResult.FetchSuccess::class.java)
                        .map { LoadingResult.RemoteConfigFetchSuccess() }
                )
            }
        }
    }

}
