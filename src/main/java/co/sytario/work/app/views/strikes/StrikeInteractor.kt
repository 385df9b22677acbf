/*
 * Turns strike screen events into results, starting a reaction request on the strike service for
 * each tap and returning a result at once. The request's outcome arrives later on the service's
 * result stream and is mapped by the inner transformer into success or failure results.
 * Connectivity changes are pushed as results too. strikeId is shared state: LoadStrike must be
 * handled before any tap so that reactToStrike and the success result carry the loaded id.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.services.coordinators.ConnectivityCoordinator
import co.sytario.work.app.services.strikes.IStrikeService
import co.sytario.work.app.services.strikes.ReactToStrikeServiceResult
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

class StrikeInteractor(
    events: Observable<StrikeEvent>,
    private val strikeService: IStrikeService
) : MVIInteractor<StrikeEvent, StrikeResult>(events) {

    // Id of the strike being reacted to, set when the strike is loaded
    private var strikeId: String = ""

    /**
     * Service outcomes are moved to the main thread before being pushed. Both subscriptions are
     * added to disposables, so they end when the interactor's disposables are cleared.
     */
    init {
        strikeService.reactToStrikeResults()
            .compose(ReactToStrikeServiceResultTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // No observeOn here, so connectivity results are pushed on whatever thread the stream
        // emits on.
        ConnectivityCoordinator.connectivityStream()
            .map { StrikeResult.ConnectivityChange(it) }
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        connect()
    }

    override fun eventToResult(event: StrikeEvent): StrikeResult =
        when (event) {
            is StrikeEvent.TapContact -> contactTapped()
            is StrikeEvent.TapAcknowledge -> acknowledgeTapped()
            is StrikeEvent.TapRetry -> if (event.isAccepted) acknowledgeTapped() else contactTapped()
            is StrikeEvent.Navigated -> StrikeResult.Navigated()
            is StrikeEvent.SnackbarShown -> StrikeResult.SnackbarShown()
            is StrikeEvent.LoadStrike -> {
                strikeId = event.strikeId
                StrikeResult.Loaded()
            }
        }

    /**
     * Only starts the request. Success or failure comes back through reactToStrikeResults, not
     * from this call.
     */
    private fun acknowledgeTapped(): StrikeResult.AcknowledgeTapped {
        strikeService.reactToStrike(strikeId, true)
        return StrikeResult.AcknowledgeTapped()
    }

    private fun contactTapped(): StrikeResult.ContactTapped {
        strikeService.reactToStrike(strikeId, false)
        return StrikeResult.ContactTapped()
    }

    // Maps service reaction results to view results, attaching the current strike id on success
    inner class ReactToStrikeServiceResultTransformer : ObservableTransformer<ReactToStrikeServiceResult, StrikeResult> {
        override fun apply(upstream: Observable<ReactToStrikeServiceResult>): ObservableSource<StrikeResult> =
            upstream.map {
                when (it) {
                    is ReactToStrikeServiceResult.Success -> StrikeResult.ReactToStrikeServiceSuccess(it.isAccepted, strikeId)
                    is ReactToStrikeServiceResult.Error -> StrikeResult.ReactToStrikeServiceFailure(it.isAccepted)
                }
            }
    }
}
