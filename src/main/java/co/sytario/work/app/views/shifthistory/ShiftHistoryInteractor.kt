/*
 * Turns screen events and several service result streams into ShiftHistoryResult values for an MVI
 * view. The init block subscribes to the marked-tab, shift history, link, earnings, refresh and
 * account error streams, maps each to results and pushes them, then requests the first history
 * page and earnings before calling connect(). eventToResult answers events directly or by starting
 * requests whose outcomes arrive later through those streams. currentIndex is shared between the
 * request helpers and the history transformer, and progress and error display go through
 * accountCoordinator.
 */
package co.sytario.work.app.views.shifthistory

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.account.ERROR_SHIFT_HISTORY_INITIAL_LOAD
import co.sytario.work.app.services.account.ERROR_SHIFT_HISTORY_PAGE
import co.sytario.work.app.services.account.EarningsServiceResult
import co.sytario.work.app.services.account.IAccountCoordinator
import co.sytario.work.app.services.account.IEarningsService
import co.sytario.work.app.services.account.IShiftHistoryService
import co.sytario.work.app.services.account.PeoResult
import co.sytario.work.app.services.account.ShiftHistoryServiceResult
import co.sytario.work.app.services.coordinators.IDataRefreshCoordinator
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.views.main.ACCOUNT_TAB

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

class ShiftHistoryInteractor(
        events: Observable<ShiftHistoryEvent>,
        private val shiftHistoryService: IShiftHistoryService,
        private val earningsService: IEarningsService,
        private val refreshCoordinator: IDataRefreshCoordinator,
        private val accountCoordinator: IAccountCoordinator
) : MVIInteractor<ShiftHistoryEvent, ShiftHistoryResult>(events) {
    /**
     * Offset of the furthest page received. Paging asks for currentIndex + pageSize, so with
     * pageSize 50 the requests go 0, then 50, then 100. Only a successful page with a larger index
     * advances it.
     */
    private var currentIndex: Int = 0
    private val pageSize = 50

    init {
        MainPagerActivityCoordinator.activeTabMarked()
                .compose(MarkedTabTransformer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        shiftHistoryService.shiftHistoryResults()
                .compose(ShiftHistoryServiceResultTransformer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        Services.peoService.vensureLinkResults()
                .map {
                    when (it) {
                        is PeoResult.Success -> {
                            ShiftHistoryResult.ShowVensure(it.url)
                        }
                        is PeoResult.Error -> {
                            // A null error message is pushed as an empty string rather than
                            // dropped.
                            ShiftHistoryResult.VensureError(it.message ?: "")
                        }
                    }
                }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        earningsService.earningsResults()
                .compose(EarningsServiceResultTransformer())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        // Only true values trigger a refresh. fetchFreshData runs inside map, so its requests go
        // out as a side effect before the FetchDataInitiated result is pushed and progress is
        // shown.
        refreshCoordinator.shiftHistoryRefreshStream()
                .filter { it }
                .map {
                    fetchFreshData()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    pushResult(it)
                    accountCoordinator.showProgress()
                }
                .disposeWith(disposables)

        accountCoordinator.accountErrorStream()
            .compose(AccountErrorTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // initial service calls
        shiftHistoryService.getShiftHistory(currentIndex, pageSize)
        earningsService.getEarnings()

        // Called last, after every result subscription and the initial requests are in place.
        connect()
    }

    /**
     * Each event yields exactly one result. Filter and payment taps are answered at once, while
     * refresh, retry, paging and the link tap also start service calls. Their real outcome comes
     * back through the streams subscribed in init.
     */
    override fun eventToResult(event: ShiftHistoryEvent): ShiftHistoryResult {
        return when (event) {
            is ShiftHistoryEvent.TapYtd -> ShiftHistoryResult.ShowYtd()
            is ShiftHistoryEvent.TapThirtyDays -> ShiftHistoryResult.ShowThirtyDays()
            is ShiftHistoryEvent.TapAllTime -> ShiftHistoryResult.ShowAllTime()
            is ShiftHistoryEvent.TapPayment -> ShiftHistoryResult.ShowPayment(event.shiftId)
            is ShiftHistoryEvent.SwipeToRefresh -> fetchFreshData()
            is ShiftHistoryEvent.TapRetry -> fetchFreshData()
            is ShiftHistoryEvent.PageThresholdReached -> attemptToPage()
            is ShiftHistoryEvent.ForcePageAttempt -> attemptToPage()
            is ShiftHistoryEvent.SnackbarShown -> ShiftHistoryResult.SnackbarShown()
            is ShiftHistoryEvent.TapVensure -> {
                // The link itself arrives later on vensureLinkResults as ShowVensure or
                // VensureError.
                Services.peoService.getVensureLink()
                ShiftHistoryResult.VensureTapped()
            }
            is ShiftHistoryEvent.Navigated -> ShiftHistoryResult.Navigated()
        }
    }

    /**
     * Restarts history from offset 0 and reloads earnings. It tells refreshCoordinator not to
     * refresh shift history before the requests and not to refresh available shifts after them.
     */
    private fun fetchFreshData(): ShiftHistoryResult.FetchDataInitiated {
        refreshCoordinator.doNotRefreshShiftHistory()

        // With the offset back at 0, the next history success takes the LoadShiftHistorySuccess
        // branch, and later paging restarts at 50.
        currentIndex = 0
        shiftHistoryService.getShiftHistory(currentIndex, pageSize)
        earningsService.getEarnings()
        refreshCoordinator.doNotRefreshAvailableShifts()

        return ShiftHistoryResult.FetchDataInitiated()
    }

        /**
         * currentIndex is not advanced here, so several triggers before a response all request the
         * same offset. Progress is shown before the request and hidden by the history transformer.
         */
        private fun attemptToPage(): ShiftHistoryResult.PageResults {
        accountCoordinator.showProgress()
            shiftHistoryService.getShiftHistory(currentIndex + pageSize, pageSize)

        return ShiftHistoryResult.PageResults()
    }

    /**
     * Turns the error codes raised by the history transformer back into load or page failures. Any
     * other code becomes a generic Error.
     */
    private class AccountErrorTransformer: ObservableTransformer<Int, ShiftHistoryResult> {

        override fun apply(upstream: Observable<Int>): ObservableSource<ShiftHistoryResult> {
            return upstream.map {
                when (it) {
                    ERROR_SHIFT_HISTORY_INITIAL_LOAD -> ShiftHistoryResult.LoadShiftHistoryFailure()
                    ERROR_SHIFT_HISTORY_PAGE -> ShiftHistoryResult.PageShiftHistoryFailure()
                    else -> ShiftHistoryResult.Error()
                }
            }
        }

    }

    /**
     * An inner class because it reads pageSize and updates the interactor's currentIndex.
     */
    private inner class ShiftHistoryServiceResultTransformer : ObservableTransformer<ShiftHistoryServiceResult, ShiftHistoryResult> {

        override fun apply(upstream: Observable<ShiftHistoryServiceResult>): ObservableSource<ShiftHistoryResult> {
            return upstream.map {
                when (it) {
                    is ShiftHistoryServiceResult.Success -> {
                        // Index 0 marks an initial load, and any positive index marks a page.
                        if (it.index > 0) {
                            // The offset only moves forward, so a late response for an older page
                            // cannot pull it back.
                            if (currentIndex < it.index) {
                                currentIndex = it.index
                            }
                            accountCoordinator.hideProgress()
                            // The flag is true whenever the page size differs from pageSize or
                            // content is null. For example, 30 items out of 50 give true, while
                            // exactly 50 give false.
                            ShiftHistoryResult.PageShiftHistorySuccess(it.content.toViewModel(), it.content.content?.size != pageSize)
                        } else {
                            accountCoordinator.hideProgress()
                            ShiftHistoryResult.LoadShiftHistorySuccess(it.content.toViewModel())
                        }
                    }
                    is ShiftHistoryServiceResult.Error -> {
                        // Errors are not shown here. They are reported to accountCoordinator with
                        // the same codes AccountErrorTransformer maps, and this stream itself
                        // emits only a generic Error.
                        if (it.index > 0) {
                            accountCoordinator.showError(ERROR_SHIFT_HISTORY_PAGE)
                        } else {
                            accountCoordinator.showError(ERROR_SHIFT_HISTORY_INITIAL_LOAD)
                        }
                        accountCoordinator.hideProgress()
                        ShiftHistoryResult.Error()
                    }
                }
            }
        }

    }

    /**
     * Maps earnings results one to one. It uses no interactor state, so it is a plain nested
     * class.
     */
    private class EarningsServiceResultTransformer: ObservableTransformer<EarningsServiceResult, ShiftHistoryResult> {

        override fun apply(upstream: Observable<EarningsServiceResult>): ObservableSource<ShiftHistoryResult> {
            return upstream.map {
                when (it) {
                    is EarningsServiceResult.Success -> {
                        ShiftHistoryResult.LoadEarningsSuccess(it.content.toViewModel())
                    }
                    is EarningsServiceResult.Error -> {
                        ShiftHistoryResult.LoadEarningsFailure()
                    }
                }
            }
        }

    }

    private class MarkedTabTransformer : ObservableTransformer<Int, ShiftHistoryResult> {

        override fun apply(upstream: Observable<Int>): ObservableSource<ShiftHistoryResult> {
            return upstream.map {
                // The result is true only when the marked tab is the account tab.
                ShiftHistoryResult.AccountTabActive(it == ACCOUNT_TAB)
            }
        }

    }


}
