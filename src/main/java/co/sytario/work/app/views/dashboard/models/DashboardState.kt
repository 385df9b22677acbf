/*
 * Holds the whole dashboard screen as one immutable MVIState value, grouping sub-states for
 * snackbar, data loading, shift counts and lists, list display, navigation, calendar and
 * restrictions. A companion factory supplies the starting state used before any dashboard data
 * arrives.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.views.dashboard.viewmodels.DashboardDataViewModel
import com.coreyhorn.mvpiframework.MVIState
import java.util.Date

/**
 * As a data class, a new state can be made with copy, changing only some sub-states; dashboardData
 * is nullable, and both shift counts default to zero.
 */
data class DashboardState(
    val snackbarState: SnackbarState,
    val loadDashboardDataState: LoadDashboardDataState,
    val dashboardData: DashboardDataViewModel?,
    val upcomingShiftsState: UpcomingShiftsState,
    val allClaimedShiftsState: AllClaimedShiftsState,
    val dailyAvailableShiftsState: DailyAvailableShiftsState,
    val dailyClaimedShiftsState: DailyClaimedShiftsState,
    val listState: ListState,
    val navigationState: NavigationState,
    val calendarState: CalendarState,
    val numberOfClaimedShifts: Int = 0,
    val numberOfUpcomingShifts: Int = 0,
    val restrictionState: RestrictionState,
    val showRefreshSpinner: Boolean = false
): MVIState() {
    companion object {
        /**
         * Starts with dashboard data and both shift counts loading, daily available shifts hidden,
         * and the daily claimed list and calendar set to now; each Date() is read separately, so
         * they may differ slightly.
         */
        fun loading() = DashboardState(
            snackbarState = SnackbarState.None(),
            loadDashboardDataState = LoadDashboardDataState.LoadingDashboardData(),
            dashboardData = null,
            upcomingShiftsState = UpcomingShiftsState.LoadingForCount(),
            allClaimedShiftsState = AllClaimedShiftsState.LoadingForCount(),
            dailyAvailableShiftsState = DailyAvailableShiftsState.Hidden(),
            dailyClaimedShiftsState = DailyClaimedShiftsState.Loading(Date()),
            listState = ListState(
                isLoading = true,
                displayMode = DisplayMode.DailyClaimed(Date())
            ),
            navigationState = NavigationState.None(),
            calendarState = CalendarState(
                startDate = Date(),
                selectedDate = Date(),
                calendarItems = listOf()
            ),
            numberOfUpcomingShifts = 0,
            numberOfClaimedShifts = 0,
            restrictionState = RestrictionState.None(),
            showRefreshSpinner = false
        )
    }
}
