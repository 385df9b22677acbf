/*
 * Reduces each DashboardResult into a new DashboardState by copying the previous state, and builds
 * the interactor that turns view events into those results. The list's current DisplayMode and the
 * calendar's selected date act as shared guards: a finished load changes the list only if the list
 * is still showing that kind of data, or that same day. Navigation and snackbar states act as
 * one-shot signals: a Navigate or error result sets them, and a later Navigated or SnackbarShown
 * result clears them back to None. Seven calendar items are rebuilt each time the weekly claimed
 * shifts arrive.
 */
package co.sytario.work.app.views.dashboard

import android.util.Log

import co.sytario.work.app.extensions.addDay
import co.sytario.work.app.extensions.addDays
import co.sytario.work.app.extensions.isSameDay
import co.sytario.work.app.services.Network
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.coordinators.DataRefreshCoordinator
import co.sytario.work.app.services.dashboard.DashboardService
import co.sytario.work.app.services.shifts.AvailableShift
import co.sytario.work.app.services.shifts.ClaimedShift
import co.sytario.work.app.services.shifts.available.DailyAvailableShiftService
import co.sytario.work.app.services.shifts.claimed.ClaimedShiftService
import co.sytario.work.app.views.availableshiftlist.models.toAvailableShiftItem
import co.sytario.work.app.views.custom.dashboardcalendar.CalendarItem
import co.sytario.work.app.views.dashboard.models.AllClaimedShiftsState
import co.sytario.work.app.views.dashboard.models.CalendarState
import co.sytario.work.app.views.dashboard.models.DailyAvailableShiftsState
import co.sytario.work.app.views.dashboard.models.DailyClaimedShiftsState
import co.sytario.work.app.views.dashboard.models.DashboardEvent
import co.sytario.work.app.views.dashboard.models.DashboardResult
import co.sytario.work.app.views.dashboard.models.DashboardState
import co.sytario.work.app.views.dashboard.models.DisplayMode
import co.sytario.work.app.views.dashboard.models.ListState
import co.sytario.work.app.views.dashboard.models.LoadDashboardDataState
import co.sytario.work.app.views.dashboard.models.NavigationState
import co.sytario.work.app.views.dashboard.models.RestrictionState
import co.sytario.work.app.views.dashboard.models.SnackbarState
import co.sytario.work.app.views.dashboard.models.UpcomingShiftsState
import co.sytario.work.app.views.dashboard.models.logEvent
import co.sytario.work.app.views.dashboard.viewmodels.toClaimedShiftItem

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

import java.util.Date

class DashboardPresenter: MVIViewModel<DashboardEvent, DashboardResult, DashboardState>() {

    /**
     * Logs each incoming event through its own subscription, then wires the same event stream into
     * a DashboardInteractor built with Retrofit-backed services and the shared coordinators, which
     * produces the results reduced below.
     */
    override fun provideInteractor(events: Observable<DashboardEvent>): MVIInteractor<DashboardEvent, DashboardResult> {
        events.doOnNext { logEvent(it) }.subscribe()
        return DashboardInteractor(
            events = events,
            dashboardService = DashboardService(Network.retrofit),
            dailyAvailableShiftService = DailyAvailableShiftService(),
            claimedShiftService = ClaimedShiftService(Network.retrofit),
            globalCoordinator = Services.globalCoordinator,
            authenticationCoordinator = Services.authenticationCoordinator,
            refreshCoordinator = DataRefreshCoordinator
        )
    }

    /**
     * Every branch returns a copy of previousState, or previousState itself for Error, so fields a
     * result does not touch carry over unchanged. The when has no else branch, so DashboardResult
     * must be sealed, and any new subtype needs a branch here before this compiles.
     */
    override fun resultToState(previousState: DashboardState, result: DashboardResult): DashboardState {
        Log.d("mvpi", result.toString())
        return when (result) {
            is DashboardResult.Error -> previousState
            is DashboardResult.DailyClaimedShiftsError -> {
                // The spinner stops only if this reply is for the day still selected and the list
                // still shows daily claimed shifts. For example, tapping one day and then the next
                // moves selectedDate to the second day, so a late reply for the first day leaves
                // listState as it is.
                val listState = if (result.date.shouldDisplayDailyClaimedShifts(previousState)) {
                    previousState.listState.copy(isLoading = false)
                } else previousState.listState

                previousState.copy(
                    snackbarState = SnackbarState.ShowSnackbar(),
                    dailyClaimedShiftsState = DailyClaimedShiftsState.Error(),
                    listState = listState
                )
            }
            is DashboardResult.DailyClaimedShiftsSuccess -> {
                val listState = if (result.date.shouldDisplayDailyClaimedShifts(previousState)) {
                    previousState.listState.copy(isLoading = false)
                } else previousState.listState

                previousState.copy(
                    dailyClaimedShiftsState = DailyClaimedShiftsState.Loaded(
                        dailyClaimedShifts = result.shifts.map(ClaimedShift::toClaimedShiftItem)
                    ),
                    listState = listState
                )
            }
            is DashboardResult.DailyAvailableShiftsError -> {
                // On error a fresh ListState replaces the loading one with hasShifts false, so the
                // view shows the day as empty rather than keeping a stale flag.
                val listState = if (result.date.shouldDisplayDailyAvailableShifts(previousState)) {
                    ListState(
                        isLoading = false,
                        displayMode = DisplayMode.DailyAvailable(date = result.date, hasShifts = false)
                    )
                } else previousState.listState

                previousState.copy(
                    dailyAvailableShiftsState = DailyAvailableShiftsState.Error(),
                    snackbarState = SnackbarState.ShowSnackbar(),
                    listState = listState
                )
            }
            is DashboardResult.DailyAvailableShiftsSuccess -> {
                // hasShifts follows the reply: an empty list gives false and one or more shifts
                // give true, while the date stays that of the result.
                val listState = if (result.date.shouldDisplayDailyAvailableShifts(previousState)) {
                    previousState.listState.copy(
                        isLoading = false,
                        displayMode = DisplayMode.DailyAvailable(date = result.date, hasShifts = result.shifts.isNotEmpty())
                    )
                } else previousState.listState

                previousState.copy(
                    dailyAvailableShiftsState = DailyAvailableShiftsState.Loaded(
                        dailyAvailableShifts = result.shifts.map(AvailableShift::toAvailableShiftItem)
                    ),
                    listState = listState
                )
            }
            is DashboardResult.LoadDashboardDataFailure -> {
                previousState.copy(
                    loadDashboardDataState = LoadDashboardDataState.LoadDashboardDataFailed(),
                    snackbarState = SnackbarState.ShowSnackbar()
                )
            }
            is DashboardResult.LoadedAllClaimedShifts -> {
                // overallCount takes the server's totalShifts, while numberOfClaimedShifts counts
                // only the shifts in this reply, so the two can differ if the reply holds fewer
                // than the total.
                val listState = if (previousState.listState.displayMode is DisplayMode.AllClaimed) {
                    previousState.listState.copy(
                        isLoading = false,
                        displayMode = DisplayMode.AllClaimed(overallCount = result.totalShifts)
                    )
                } else previousState.listState

                previousState.copy(
                    numberOfClaimedShifts = result.shifts.count(),
                    allClaimedShiftsState = AllClaimedShiftsState.Loaded(result.shifts.map(ClaimedShift::toClaimedShiftItem)),
                    listState = listState
                )
            }
            is DashboardResult.LoadDashboardDataSuccess -> {
                previousState.copy(
                    dashboardData = result.dashboardData,
                    loadDashboardDataState = LoadDashboardDataState.LoadedDashboardData()
                )
            }
            is DashboardResult.AllClaimedShiftsError -> {
                // The count falls back to 0, so the header never shows a number left over from an
                // earlier load.
                val listState = if (previousState.listState.displayMode is DisplayMode.AllClaimed) {
                    previousState.listState.copy(
                        isLoading = false,
                        displayMode = DisplayMode.AllClaimed(overallCount = 0)
                    )
                } else previousState.listState

                previousState.copy(
                    allClaimedShiftsState = AllClaimedShiftsState.Error(),
                    snackbarState = SnackbarState.ShowSnackbar(),
                    listState = listState
                )
            }
            is DashboardResult.LoadWeeklyClaimedShiftsError -> {
                // reset the count back to 0
                val listState = if (previousState.listState.displayMode is DisplayMode.UpcomingClaimed) {
                    previousState.listState.copy(
                        isLoading = false,
                        displayMode = DisplayMode.UpcomingClaimed(overallCount = 0)
                    )
                } else previousState.listState

                previousState.copy(
                    upcomingShiftsState = UpcomingShiftsState.Error(),
                    snackbarState = SnackbarState.ShowSnackbar(),
                    listState =  listState,
                    numberOfUpcomingShifts = 0
                )
            }
            is DashboardResult.LoadedWeeklyClaimedShifts -> {
                // Here overallCount is the size of the returned weekly list, and the same count
                // feeds numberOfUpcomingShifts below.
                val listState = if (previousState.listState.displayMode is DisplayMode.UpcomingClaimed) {
                    previousState.listState.copy(
                        isLoading = false,
                        displayMode = DisplayMode.UpcomingClaimed(overallCount = result.shifts.size)
                    )
                } else previousState.listState

                // The calendar restarts at the result's startDate but keeps the user's selected
                // day, so a reload does not move the highlight.
                val calendarState = CalendarState(
                    startDate = result.startDate,
                    selectedDate = previousState.calendarState.selectedDate,
                    calendarItems = getCalendarItems(result.startDate, result.shifts)
                )

                previousState.copy(
                    upcomingShiftsState = UpcomingShiftsState.Loaded(result.shifts.map(ClaimedShift::toClaimedShiftItem)),
                    listState = listState,
                    calendarState = calendarState,
                    numberOfUpcomingShifts = result.shifts.count()
                )
            }
            is DashboardResult.LoadingAllClaimedShifts -> {
                // Loading all claimed shifts always takes over the list, whatever mode it showed
                // before, starting with a count of 0 and a spinner.
                val listState = ListState(
                    isLoading = true,
                    displayMode = DisplayMode.AllClaimed(overallCount = 0)
                )
                previousState.copy(
                    allClaimedShiftsState = AllClaimedShiftsState.LoadingForDisplay(),
                    listState = listState
                )
            }
            is DashboardResult.LoadingDailyAvailableShifts -> {
                // The list switches to available shifts only when it already shows a single day.
                // Otherwise, say in AllClaimed mode, the list is left alone, but the selected date
                // still moves and the daily claimed section is hidden.
                val listState = when (previousState.listState.displayMode) {
                    is DisplayMode.DailyAvailable, is DisplayMode.DailyClaimed -> {
                        ListState(
                            isLoading = true,
                            displayMode = DisplayMode.DailyAvailable(
                                date = result.date,
                                hasShifts = false
                            )
                        )
                    }
                    else -> previousState.listState
                }
                var calendarState = previousState.calendarState.copy(selectedDate = result.date)
                previousState.copy(
                    dailyClaimedShiftsState = DailyClaimedShiftsState.Hidden(),
                    dailyAvailableShiftsState = DailyAvailableShiftsState.Loading(),
                    listState = listState,
                    calendarState = calendarState
                )
            }
            is DashboardResult.LoadingDailyClaimedShifts -> {
                // Unlike the available case, daily claimed loading always replaces the list with a
                // spinning DailyClaimed view for the given date.
                val calendarState = previousState.calendarState.copy(selectedDate = result.date)
                previousState.copy(
                    dailyClaimedShiftsState = DailyClaimedShiftsState.Loading(result.date),
                    listState = ListState(true, DisplayMode.DailyClaimed(result.date)),
                    calendarState = calendarState
                )
            }
            is DashboardResult.LoadingDashboardData -> {
                previousState.copy(loadDashboardDataState = LoadDashboardDataState.LoadingDashboardData())
            }
            is DashboardResult.LoadingUpcomingClaimedShifts -> {
                val listState = ListState(isLoading = true, displayMode = DisplayMode.UpcomingClaimed(overallCount = 0))
                previousState.copy(
                    upcomingShiftsState = UpcomingShiftsState.LoadingForDisplay(),
                    listState = listState
                )
            }
            is DashboardResult.Navigated -> {
                previousState.copy(navigationState = NavigationState.None())
            }
            is DashboardResult.NavigateToAvailableShifts -> {
                previousState.copy(navigationState = NavigationState.ShowAvailableShiftsFragment())
            }
            is DashboardResult.NavigateToDetail -> {
                previousState.copy(navigationState = NavigationState.ShowDetailActivity(result.shiftId))
            }
            is DashboardResult.NavigateToLogin -> {
                previousState.copy(navigationState = NavigationState.ShowLoginActivity())
            }
            is DashboardResult.SnackbarShown -> {
                previousState.copy(snackbarState = SnackbarState.None())
            }
            is DashboardResult.LoadNotNecessary -> {
                // copy() yields a state equal to the previous one, so nothing visible changes.
                previousState.copy()
            }
            is DashboardResult.RefreshInitiated -> {
                // Defaults mark every section as hidden or loading only for its count. The when
                // below upgrades just the section the list currently shows to load for display,
                // and the list always restarts with a spinner.
                var upcomingShiftsState: UpcomingShiftsState = UpcomingShiftsState.LoadingForCount()
                var dailyClaimedShiftsState: DailyClaimedShiftsState = DailyClaimedShiftsState.Hidden()
                var allClaimedShiftsState: AllClaimedShiftsState = AllClaimedShiftsState.LoadingForCount()
                var dailyAvailableShiftsState: DailyAvailableShiftsState = DailyAvailableShiftsState.Hidden()
                var listState = ListState(isLoading = true, displayMode = DisplayMode.AllClaimed(overallCount = 0))

                when (val displayMode = previousState.listState.displayMode) {
                    is DisplayMode.AllClaimed -> {
                        allClaimedShiftsState = AllClaimedShiftsState.LoadingForDisplay()
                        listState = listState.copy(displayMode = DisplayMode.AllClaimed(overallCount = 0))
                    }
                    is DisplayMode.UpcomingClaimed -> {
                        upcomingShiftsState = UpcomingShiftsState.LoadingForDisplay()
                        listState = listState.copy(displayMode = DisplayMode.UpcomingClaimed(overallCount = 0))
                    }
                    is DisplayMode.DailyClaimed -> {
                        dailyClaimedShiftsState = DailyClaimedShiftsState.Loading(displayMode.date)
                        listState = listState.copy(displayMode = DisplayMode.DailyClaimed(displayMode.date))
                    }
                    is DisplayMode.DailyAvailable -> {
                        // A refresh while showing available shifts falls back to that day's
                        // claimed shifts. For example, viewing available shifts for a given day
                        // becomes a loading DailyClaimed view for that same day, and the available
                        // section stays hidden.
                        dailyClaimedShiftsState = DailyClaimedShiftsState.Loading(displayMode.date)
                        listState = listState.copy(displayMode = DisplayMode.DailyClaimed(displayMode.date))
                    }
                }

                // Dashboard data is also marked as reloading, and showRefreshSpinner is cleared
                // because the list's own isLoading flag now shows progress.
                previousState.copy(
                    loadDashboardDataState = LoadDashboardDataState.LoadingDashboardData(),
                    upcomingShiftsState = upcomingShiftsState,
                    allClaimedShiftsState = allClaimedShiftsState,
                    dailyAvailableShiftsState = dailyAvailableShiftsState,
                    dailyClaimedShiftsState = dailyClaimedShiftsState,
                    listState = listState,
                    showRefreshSpinner = false
                )
            }
            is DashboardResult.AccountRestricted -> {
                // A restriction carries its end date and reason; a lock carries only a reason;
                // AccountUnrestricted clears either back to None.
                previousState.copy(
                    restrictionState = RestrictionState.AccountRestricted(
                        endDate = result.endDate,
                        reason = result.reason
                    )
                )
            }
            is DashboardResult.AccountLocked -> {
                previousState.copy(
                    restrictionState = RestrictionState.AccountLocked(reason = result.reason)
                )
            }
            is DashboardResult.AccountUnrestricted -> {
                previousState.copy(
                    restrictionState = RestrictionState.None()
                )
            }
        }
    }

    /**
     * Both guards compare calendar days through isSameDay, not exact timestamps, and also need the
     * list to be in the matching daily mode; either check failing makes the reply update only its
     * section state.
     */
    private fun Date.shouldDisplayDailyClaimedShifts(previousState: DashboardState): Boolean {
        return isSameDay(previousState.calendarState.selectedDate) && previousState.listState.displayMode is DisplayMode.DailyClaimed
    }

    private fun Date.shouldDisplayDailyAvailableShifts(previousState: DashboardState): Boolean {
        return isSameDay(previousState.calendarState.selectedDate) && previousState.listState.displayMode is DisplayMode.DailyAvailable
    }

    /**
     * A day is marked when at least one shift starts on that calendar day; shifts that start on
     * another day do not count, even if they run into this one.
     */
    private fun getCalendarItem(date: Date, possibleShifts: List<ClaimedShift>): CalendarItem {
        val hasShift = possibleShifts
            .filter { it.startDate.isSameDay(date) }
            .isNotEmpty()

        return CalendarItem(date, hasShift)
    }

    /**
     * Builds seven items for consecutive days, from startDate plus 0 through startDate plus 6,
     * each checked against the same shift list, so a week with no shifts gives seven unmarked
     * items.
     */
    private fun getCalendarItems(startDate: Date, possibleShifts: List<ClaimedShift>): List<CalendarItem> {
        return listOf(
            getCalendarItem(startDate, possibleShifts),
            getCalendarItem(startDate.addDay(), possibleShifts),
            getCalendarItem(startDate.addDays(2), possibleShifts),
            getCalendarItem(startDate.addDays(3), possibleShifts),
            getCalendarItem(startDate.addDays(4), possibleShifts),
            getCalendarItem(startDate.addDays(5), possibleShifts),
            getCalendarItem(startDate.addDays(6), possibleShifts)
        )
    }
}
