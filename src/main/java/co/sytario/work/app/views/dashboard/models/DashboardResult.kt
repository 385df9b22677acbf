/*
 * Lists every outcome the dashboard's MVI flow can emit, each a subclass of MVIResult from the
 * mvpiframework library. Results without fields only mark events, while the others carry the data
 * a consumer needs to update its state. Because the class is sealed, a when over DashboardResult
 * can cover all cases without an else branch.
 */
package co.sytario.work.app.views.dashboard.models

import co.sytario.work.app.services.shifts.AvailableShift
import co.sytario.work.app.services.shifts.ClaimedShift
import co.sytario.work.app.views.dashboard.viewmodels.DashboardDataViewModel

import com.coreyhorn.mvpiframework.MVIResult

import java.util.Date

sealed class DashboardResult : MVIResult() {
    class Navigated : DashboardResult()
    data class NavigateToDetail(val shiftId: String) : DashboardResult()
    class NavigateToAvailableShifts : DashboardResult()
    class NavigateToLogin : DashboardResult()
    /**
     * Daily loading, success and error results all carry their Date, so each response can be
     * matched to the day it belongs to.
     */
    data class LoadingDailyAvailableShifts(val date: Date) : DashboardResult()
    class LoadingAllClaimedShifts : DashboardResult()
    class LoadingDashboardData : DashboardResult()
    class LoadingUpcomingClaimedShifts : DashboardResult()
    data class LoadingDailyClaimedShifts(val date: Date) : DashboardResult()
    data class LoadedAllClaimedShifts(val shifts: List<ClaimedShift>, val totalShifts: Int) : DashboardResult()
    /**
     * Weekly results are keyed by startDate rather than by a single day.
     */
    data class LoadedWeeklyClaimedShifts(val startDate: Date, val shifts: List<ClaimedShift>, val totalShifts: Int) : DashboardResult()
    data class DailyAvailableShiftsSuccess(val date: Date, val shifts: List<AvailableShift>) : DashboardResult()
    data class DailyClaimedShiftsSuccess(val date: Date, val shifts: List<ClaimedShift>, val totalShifts: Int) : DashboardResult()
    data class LoadDashboardDataSuccess(val dashboardData: DashboardDataViewModel) : DashboardResult()
    class LoadDashboardDataFailure : DashboardResult()
    class AllClaimedShiftsError : DashboardResult()
    data class DailyClaimedShiftsError(val date: Date) : DashboardResult()
    data class DailyAvailableShiftsError(val date: Date) : DashboardResult()
    class LoadWeeklyClaimedShiftsError : DashboardResult()
    class Error : DashboardResult()
    class LoadNotNecessary : DashboardResult()
    class RefreshInitiated : DashboardResult()
    /**
     * A restriction always has an end date, but both restriction and lock allow a null reason.
     */
    data class AccountRestricted(val endDate: Date, val reason: String?) : DashboardResult()
    data class AccountLocked(val reason: String?) : DashboardResult()
    class AccountUnrestricted: DashboardResult()
    class SnackbarShown() : DashboardResult()
}
