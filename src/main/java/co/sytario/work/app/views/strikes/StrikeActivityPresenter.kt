/*
 * Folds interactor results into StrikeActivityState. Each result is applied to the previous state,
 * and both kinds set loading to FinishedLoad so the activity renders them.
 */
package co.sytario.work.app.views.strikes

import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

class StrikeActivityPresenter : MVIViewModel<
        StrikeActivityEvent,
        StrikeActivityResult,
        StrikeActivityState
    >() {

    override fun provideInteractor(events: Observable<StrikeActivityEvent>) =
            StrikeActivityInteractor(events)

    override fun resultToState(
            previousState: StrikeActivityState,
            result: StrikeActivityResult
    ) =
            when (result) {
                is StrikeActivityResult.SetStrikeList -> {
                    // Replaces the whole list, which discards any earlier dismissals.
                    previousState.copy(
                            strikes = result.strikes,
                            loadingState = LoadingState.FinishedLoad()
                    )
                }

                is StrikeActivityResult.DismissStrike -> {
                    // For example, strikes [a, b] with DismissStrike("a") gives [b], and the
                    // activity shows b. An id that matches nothing leaves the list unchanged, so
                    // the same first strike is shown again.
                    previousState.copy(
                            strikes = previousState.strikes.filter { strike ->
                                strike.id != result.dismissedStrike
                            },
                            loadingState = LoadingState.FinishedLoad()
                    )
                }
            }

}
