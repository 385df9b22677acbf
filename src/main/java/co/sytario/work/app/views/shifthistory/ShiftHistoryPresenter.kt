/*
 * Turns shift history screen results into new screen state for an MVI view model. The framework
 * passes the event stream to provideInteractor, which logs each event and builds the interactor
 * that does the work. The interactor's results then go one at a time through resultToState, which
 * folds each one into the previous state with copy.
 */
package co.sytario.work.app.views.shifthistory

import co.sytario.work.app.services.Network
import co.sytario.work.app.services.account.AccountCoordinator
import co.sytario.work.app.services.account.EarningsService
import co.sytario.work.app.services.account.ShiftHistoryService
import co.sytario.work.app.services.coordinators.DataRefreshCoordinator
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.Observable

class ShiftHistoryPresenter : MVIViewModel<ShiftHistoryEvent, ShiftHistoryResult, ShiftHistoryState>() {

    /**
     * Subscribes to the events separately just to log each one, then builds the interactor with a
     * shift history service and an earnings service that share Network.retrofit, plus the refresh
     * and account coordinators.
     */
    override fun provideInteractor(events: Observable<ShiftHistoryEvent>): MVIInteractor<ShiftHistoryEvent, ShiftHistoryResult> {
        events.doOnNext {
            logEvent(it)
        }.subscribe()
        return ShiftHistoryInteractor(events, ShiftHistoryService(Network.retrofit), EarningsService(Network.retrofit), DataRefreshCoordinator, AccountCoordinator)
    }

    /**
     * Each result type maps to one copy of the previous state, so any field not named in a branch
     * keeps its old value.
     */
    override fun resultToState(previousState: ShiftHistoryState, result: ShiftHistoryResult): ShiftHistoryState {
        // A new fetch clears finishedPaging and sets both history and earnings back to loading. An
        // initial load failure passes true to the error snackbar, while a page failure passes
        // false. PageError and LoadingAdditionalResults both carry the history already loaded, so
        // the list stays on screen. Error and VensureTapped leave the state unchanged, and
        // ShowVensure sets navigation without reading its url.
        return when (result) {
            is ShiftHistoryResult.FetchDataInitiated -> previousState.copy(
                    historyLoadingState = HistoryLoadingState.HistoryLoading(null),
                    earningsLoadingState = EarningsLoadingState.EarningsLoading(),
                    finishedPaging = false)
            is ShiftHistoryResult.LoadShiftHistorySuccess ->
                previousState.copy(historyLoadingState = HistoryLoadingState.Loaded(result.history))
            is ShiftHistoryResult.LoadShiftHistoryFailure ->
                previousState.copy(snackbarState = SnackbarState.ShiftHistoryError(true), historyLoadingState = HistoryLoadingState.Error(null))
            is ShiftHistoryResult.PageShiftHistorySuccess -> {
                // Append the new page's payments to the ones already loaded
                val list = previousState.historyLoadingState.history?.payments?.toMutableList() ?: mutableListOf()
                // For example, 20 payments already shown plus a page of 10 gives 30 payments, in
                // that order; with no history yet, the list starts empty.
                list.addAll(result.history.payments)
                // Keeps the lastPaymentDate that was loaded before; the page's own date is not
                // used.
                val model = ShiftHistoryViewModel(previousState.historyLoadingState.history?.lastPaymentDate, list)
                // finishedPaging comes from the page result and stays as set until the next
                // FetchDataInitiated resets it to false.
                previousState.copy(historyLoadingState = HistoryLoadingState.LoadedAdditionalResults(model), finishedPaging = result.finishedPaging)
            }
            is ShiftHistoryResult.PageShiftHistoryFailure ->
                previousState.copy(snackbarState = SnackbarState.ShiftHistoryError(false), historyLoadingState = HistoryLoadingState.PageError(previousState.historyLoadingState.history))
            is ShiftHistoryResult.LoadEarningsSuccess -> previousState.copy(earningsLoadingState = EarningsLoadingState.Loaded(result.earnings))
            is ShiftHistoryResult.LoadEarningsFailure -> previousState.copy(earningsLoadingState = EarningsLoadingState.Error())
            is ShiftHistoryResult.ShowYtd -> previousState.copy(headerState = HeaderState.Ytd())
            is ShiftHistoryResult.ShowThirtyDays -> previousState.copy(headerState = HeaderState.ThirtyDay())
            is ShiftHistoryResult.ShowAllTime -> previousState.copy(headerState = HeaderState.AllTime())
            is ShiftHistoryResult.ShowedSnackbar -> previousState.copy(snackbarState = SnackbarState.None())
            is ShiftHistoryResult.ShowPayment -> previousState.copy(navState = NavState.ShiftHistoryDetail(result.shiftId))
            is ShiftHistoryResult.Navigated -> previousState.copy(snackbarState = SnackbarState.None(), navState = NavState.None())
            is ShiftHistoryResult.PageResults -> previousState.copy(historyLoadingState = HistoryLoadingState.LoadingAdditionalResults(previousState.historyLoadingState.history))
            is ShiftHistoryResult.Error -> previousState
            is ShiftHistoryResult.SnackbarShown -> previousState.copy(snackbarState =  SnackbarState.None())
            is ShiftHistoryResult.AccountTabActive -> previousState.copy(accountTabActiveState = result.tabActive)
            is ShiftHistoryResult.VensureTapped -> previousState
            is ShiftHistoryResult.ShowVensure ->  previousState.copy(navState = NavState.ShowPaychex())
            is ShiftHistoryResult.VensureError ->  previousState.copy(snackbarState = SnackbarState.VensureError(result.message))
        }
    }
}
