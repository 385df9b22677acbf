/*
 * Turns dashboard screen events and the results of several shift, dashboard and account services
 * into one stream of DashboardResult values for the MVI base class. The init block subscribes to
 * each service's result stream through a private transformer and hands every mapped result to
 * pushResult, mostly on the Android main thread. Only after those subscriptions exist does it
 * request the initial data. Later requests come from eventToResult and refresh, and their outcomes
 * arrive asynchronously through the same subscriptions. Every subscription is tied to the base
 * class's disposables.
 */
package co.sytario.work.app.views.dashboard

import co.sytario.work.app.services.coordinators.DashboardRefresh
import co.sytario.work.app.services.coordinators.IAuthenticationCoordinator
import co.sytario.work.app.services.coordinators.IDataRefreshCoordinator
import co.sytario.work.app.services.coordinators.global.AccountRestrictionStatus
import co.sytario.work.app.services.coordinators.global.IGlobalCoordinator
import co.sytario.work.app.services.dashboard.DashboardServiceResult
import co.sytario.work.app.services.dashboard.IDashboardService
import co.sytario.work.app.services.shifts.AllClaimedShiftServiceResult
import co.sytario.work.app.services.shifts.DailyAvailableShiftServiceResult
import co.sytario.work.app.services.shifts.DailyClaimedShiftServiceResult
import co.sytario.work.app.services.shifts.IClaimedShiftService
import co.sytario.work.app.services.shifts.IDailyAvailableShiftService
import co.sytario.work.app.services.shifts.WeeklyClaimedShiftServiceResult
import co.sytario.work.app.views.dashboard.models.DashboardEvent
import co.sytario.work.app.views.dashboard.models.DashboardResult
import co.sytario.work.app.views.dashboard.viewmodels.toDashboardViewModel
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date

/**
 * The global and authentication coordinators are nullable; when either is null, its stream is
 * never subscribed and no account-restriction or login-navigation results are produced.
 */
class DashboardInteractor(
    events: Observable<DashboardEvent>,
    private val dashboardService: IDashboardService,
    private val dailyAvailableShiftService: IDailyAvailableShiftService,
    private val claimedShiftService: IClaimedShiftService,
    globalCoordinator: IGlobalCoordinator?,
    authenticationCoordinator: IAuthenticationCoordinator?,
    private val refreshCoordinator: IDataRefreshCoordinator
) : MVIInteractor<DashboardEvent, DashboardResult>(events) {
    /**
     * Each service transformer's error branch sends a DashError here at the same moment it maps
     * the failure to a DashboardResult.
     */
    private val dashboardErrors = PublishSubject.create<DashError>()

    init {
        // Each service stream is mapped on whatever thread the service emits on, then moved to the
        // main thread before pushResult is called.
        dashboardService.serviceResults()
            .compose(DashboardServiceResultTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                pushResult(it)
            }.disposeWith(disposables)

        claimedShiftService.allClaimedShifts()
            .compose(AllClaimedShiftsTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                pushResult(it)
            }.disposeWith(disposables)

        claimedShiftService.weeklyClaimedShifts()
            .compose(WeeklyShiftsTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                pushResult(it)
            }.disposeWith(disposables)

        claimedShiftService.dailyClaimedShifts()
            .compose(DailyClaimedShiftsTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                pushResult(it)
            }.disposeWith(disposables)

        dailyAvailableShiftService.dailyAvailableShifts()
            .compose(DailyAvailableShiftsTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                pushResult(it)
            }.disposeWith(disposables)

        // If globalCoordinator is null, the safe calls short-circuit the whole chain, so nothing
        // is subscribed or added to disposables.
        globalCoordinator?.accountRestrictionStream()
            ?.compose(GlobalAccountRestrictionTransformer())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { pushResult(it) }
            ?.disposeWith(disposables)

        // distinctUntilChanged drops a value equal to the one just before it, so repeated
        // identical refresh signals trigger only one refresh.
        refreshCoordinator.dashboardRefreshStream()
            .distinctUntilChanged()
            .map {
                // This map sits before observeOn, so refresh and its service requests run on the
                // thread that emitted the refresh signal, not the main thread.
                when (it) {
                    is DashboardRefresh.Refresh -> refresh(it.date)
                    else -> DashboardResult.LoadNotNecessary()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                pushResult(it)
            }.disposeWith(disposables)

        // This chain has no observeOn, so pushResult runs on whatever thread emits the
        // unauthorized response.
        authenticationCoordinator?.unauthorizedResponses()
            ?.map { DashboardResult.NavigateToLogin() }
            ?.subscribe { pushResult(it) }
            ?.disposeWith(disposables)

        // These requests come after every result stream is subscribed, so a result emitted in
        // response already has a subscriber waiting. Week, all and day are all loaded for the
        // current date.
        dashboardService.getDashboardData()
        claimedShiftService.getClaimedShiftsForWeek(Date())
        claimedShiftService.getAllClaimedShifts()
        claimedShiftService.getClaimedShiftsForDay(Date())

        connect()
    }

    /**
     * Maps each event to an immediate result. Some branches also start a service request whose
     * real outcome arrives later through one of the streams subscribed in init.
     */
    override fun eventToResult(event: DashboardEvent): DashboardResult =
        when (event) {
            is DashboardEvent.Navigated -> DashboardResult.Navigated()
            is DashboardEvent.TapClaimedShift -> DashboardResult.NavigateToDetail(shiftId = event.shiftId)
            is DashboardEvent.TapAvailableShift -> DashboardResult.NavigateToDetail(shiftId = event.shiftId)
            is DashboardEvent.TryLoad -> refresh(event.date)
            is DashboardEvent.TapRetry -> refresh(event.date)
            is DashboardEvent.SwipeToRefresh -> refresh(event.date)
            is DashboardEvent.SelectDate -> {
                // The claimed shifts for this date arrive through DailyClaimedShiftsTransformer,
                // which may in turn request available shifts if that day is empty. The returned
                // loading result only marks the request as started.
                claimedShiftService.getClaimedShiftsForDay(event.date)
                refreshCoordinator.updateDashboardDate(event.date)
                DashboardResult.LoadingDailyClaimedShifts(event.date)
            }
            is DashboardEvent.ViewAll -> {
                claimedShiftService.getAllClaimedShifts()
                DashboardResult.LoadingAllClaimedShifts()
            }
            is DashboardEvent.ViewUpcoming -> {
                // Upcoming shifts are always requested for the current date, not for any date the
                // user selected earlier.
                claimedShiftService.getClaimedShiftsForWeek(Date())
                DashboardResult.LoadingUpcomingClaimedShifts()
            }
            is DashboardEvent.TapClaimShiftsCard -> DashboardResult.NavigateToAvailableShifts()
            is DashboardEvent.SnackbarShown -> DashboardResult.SnackbarShown()
        }

    /**
     * Starts all four data loads and returns RefreshInitiated immediately, before any of them
     * finishes. Only the daily request uses the given date; for example, a refresh for next
     * Tuesday still loads the week from today but the day's claimed shifts for Tuesday.
     */
    private fun refresh(date: Date): DashboardResult {
        dashboardService.getDashboardData()
        claimedShiftService.getClaimedShiftsForWeek(Date())
        claimedShiftService.getAllClaimedShifts()
        claimedShiftService.getClaimedShiftsForDay(date)

        // The selected date is recorded and the refresh flag cleared after the requests are
        // issued, so the coordinator reflects the refresh that just started.
        refreshCoordinator.updateDashboardDate(date)
        refreshCoordinator.doNotRefreshDashboard()

        return DashboardResult.RefreshInitiated()
    }

    /**
     * Plain nested class rather than inner, because the mapping reads only the restriction status
     * and needs no interactor state.
     */
    private class GlobalAccountRestrictionTransformer :
        ObservableTransformer<AccountRestrictionStatus, DashboardResult> {
        override fun apply(upstream: Observable<AccountRestrictionStatus>): ObservableSource<DashboardResult> =
            upstream.map {
                when (it) {
                    is AccountRestrictionStatus.Restricted ->
                        DashboardResult.AccountRestricted(it.endDate, it.reason)
                    is AccountRestrictionStatus.Locked ->
                        DashboardResult.AccountLocked(it.reason)
                    is AccountRestrictionStatus.Unrestricted ->
                        DashboardResult.AccountUnrestricted()
                }
            }
    }

    /**
     * Inner class so its error branch can reach dashboardErrors. Success data is converted into a
     * view model before it reaches the view.
     */
    private inner class DashboardServiceResultTransformer :
        ObservableTransformer<DashboardServiceResult, DashboardResult> {
        override fun apply(upstream: Observable<DashboardServiceResult>): ObservableSource<DashboardResult> {
            return upstream.map {
                when (it) {
                    is DashboardServiceResult.Error -> {
                        dashboardErrors.onNext(DashError.DashData())
                        DashboardResult.LoadDashboardDataFailure()
                    }
                    is DashboardServiceResult.Success -> {
                        DashboardResult.LoadDashboardDataSuccess(it.content.toDashboardViewModel())
                    }
                }

            }
        }
    }

    /**
     * Errors carry the requested date, so the resulting failure can be matched to the day it
     * belongs to.
     */
    private inner class DailyAvailableShiftsTransformer :
        ObservableTransformer<DailyAvailableShiftServiceResult, DashboardResult> {
        override fun apply(upstream: Observable<DailyAvailableShiftServiceResult>): ObservableSource<DashboardResult> {
            return upstream.map {
                when (it) {
                    is DailyAvailableShiftServiceResult.Error -> {
                        dashboardErrors.onNext(DashError.DailyAvailableShifts(it.date))
                        DashboardResult.DailyAvailableShiftsError(it.date)
                    }
                    is DailyAvailableShiftServiceResult.Success -> {
                        // Only the first two available shifts are shown on the dashboard
                        val list = if (it.shiftList.size >= 2) {
                            // With five shifts this yields those at indices 0 and 1. With exactly
                            // two it yields both, and with one or none the list passes through
                            // unchanged. subList returns a view backed by the service's list, not
                            // a copy.
                            it.shiftList.subList(0, 2)
                        } else {
                            it.shiftList
                        }
                        DashboardResult.DailyAvailableShiftsSuccess(
                            date = it.date,
                            shifts = list
                        )
                    }
                }

            }
        }
    }

    /**
     * An empty claimed-shift day is not reported as a success; instead it triggers a second
     * request for that day's available shifts.
     */
    private inner class DailyClaimedShiftsTransformer :
        ObservableTransformer<DailyClaimedShiftServiceResult, DashboardResult> {
        override fun apply(upstream: Observable<DailyClaimedShiftServiceResult>): ObservableSource<DashboardResult> {
            return upstream.map {
                when (it) {
                    is DailyClaimedShiftServiceResult.Error -> {
                        dashboardErrors.onNext(DashError.DailyClaimedShifts(it.date))
                        DashboardResult.DailyClaimedShiftsError(it.date)
                    }
                    is DailyClaimedShiftServiceResult.Success -> {
                        if (it.shiftList.isEmpty()) {
                            // The available-shift result for this date is delivered later through
                            // the DailyAvailableShiftsTransformer subscription set up in init.
                            dailyAvailableShiftService.getDailyAvailableShifts(it.date, true)
                            // The loading result carries the date so the view can tie the pending
                            // available-shift load to the day being shown.
                            DashboardResult.LoadingDailyAvailableShifts(it.date)
                        } else {
                            // totalShifts is filled from the service's totalShifts value.
                            DashboardResult.DailyClaimedShiftsSuccess(
                                date = it.date,
                                shifts = it.shiftList,
                                totalShifts = it.totalShifts
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps weekly claimed-shift results, reporting the service's date as the start of the week.
     */
    private inner class WeeklyShiftsTransformer :
        ObservableTransformer<WeeklyClaimedShiftServiceResult, DashboardResult> {
        override fun apply(upstream: Observable<WeeklyClaimedShiftServiceResult>): ObservableSource<DashboardResult> {
            return upstream.map {
                when (it) {
                    is WeeklyClaimedShiftServiceResult.Error -> {
                        dashboardErrors.onNext(DashError.WeeklyClaimedShifts())
                        DashboardResult.LoadWeeklyClaimedShiftsError()
                    }
                    is WeeklyClaimedShiftServiceResult.Success -> {
                        DashboardResult.LoadedWeeklyClaimedShifts(
                            startDate = it.date,
                            shifts = it.shiftList,
                            totalShifts = it.totalShifts
                        )
                    }
                }
            }
        }
    }

    /**
     * Maps the full claimed-shift list. Unlike the daily path, an empty list here is still
     * reported as a successful load.
     */
    private inner class AllClaimedShiftsTransformer :
        ObservableTransformer<AllClaimedShiftServiceResult, DashboardResult> {
        override fun apply(upstream: Observable<AllClaimedShiftServiceResult>): ObservableSource<DashboardResult> {
            return upstream.map {
                when (it) {
                    is AllClaimedShiftServiceResult.Error -> {
                        dashboardErrors.onNext(DashError.AllClaimedShifts())
                        DashboardResult.AllClaimedShiftsError()
                    }
                    is AllClaimedShiftServiceResult.Success -> {
                        DashboardResult.LoadedAllClaimedShifts(
                            shifts = it.shiftList,
                            totalShifts = it.totalShifts
                        )
                    }
                }
            }
        }
    }

    /**
     * Produces, for each DashError, the same failure result that the matching service transformer
     * emits directly. The dated cases keep their date.
     */
    private class DashboardErrorTransformer : ObservableTransformer<DashError, DashboardResult> {
        override fun apply(upstream: Observable<DashError>): ObservableSource<DashboardResult> =
            upstream.map {
                when (it) {
                    is DashError.AllClaimedShifts -> DashboardResult.AllClaimedShiftsError()
                    is DashError.DailyAvailableShifts -> DashboardResult.DailyAvailableShiftsError(it.date)
                    is DashError.DailyClaimedShifts -> DashboardResult.DailyClaimedShiftsError(it.date)
                    is DashError.DashData -> DashboardResult.LoadDashboardDataFailure()
                    is DashError.WeeklyClaimedShifts -> DashboardResult.LoadWeeklyClaimedShiftsError()
                }
            }
    }

    /**
     * Identifies which data source failed. The two daily cases are data classes carrying the date,
     * so two errors for the same day compare equal, while the other cases compare by identity.
     */
    sealed class DashError {
        class AllClaimedShifts : DashError()
        data class DailyClaimedShifts(val date: Date) : DashError()
        data class DailyAvailableShifts(val date: Date) : DashError()
        class WeeklyClaimedShifts : DashError()
        class DashData : DashError()
    }
}
