/*
 * Turns view events and coordinator output into results. SetStrikeList events map one-to-one
 * through eventToResult. Each strike id emitted by StrikeTransitionCoordinator becomes a
 * DismissStrike result that is pushed directly, and that subscription is disposed with the
 * interactor's disposables.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.services.coordinators.StrikeTransitionCoordinator

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.architecture.MVIInteractor

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class StrikeActivityInteractor(
        events: Observable<StrikeActivityEvent>
) : MVIInteractor<StrikeActivityEvent, StrikeActivityResult>(events) {

    /**
     * Wraps each emitted strike id in a DismissStrike result.
     */
    internal class StrikeTransitionTransformer : ObservableTransformer<String, StrikeActivityResult> {
        override fun apply(upstream: Observable<String>): ObservableSource<StrikeActivityResult> =
                upstream.map {
                    StrikeActivityResult.DismissStrike(it)
                }
    }

    init {
        StrikeTransitionCoordinator
                .strikeResponses()
                .compose(StrikeTransitionTransformer())
                .subscribe {
                    pushResult(it)
                }
                .disposeWith(disposables)

        connect()
    }

    /**
     * Used as an expression over a sealed type, so every new event subtype needs a branch here.
     */
    override fun eventToResult(event: StrikeActivityEvent): StrikeActivityResult = when (event) {
        is StrikeActivityEvent.SetStrikeList -> {
            StrikeActivityResult.SetStrikeList(event.strikes)
        }
    }
}
