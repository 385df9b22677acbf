/*
 * Contract for asking the dashboard, available-shifts and shift-history views to reload or not,
 * each with a stream for subscribers. The dashboard request also carries a date.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable
import java.util.Date

interface IDataRefreshCoordinator
{
    fun dashboardRefreshStream(): Observable<DashboardRefresh>

    fun refreshDashboard()

    fun doNotRefreshDashboard()

    fun updateDashboardDate(date: Date)

    fun availableShiftsRefreshStream(): Observable<Boolean>
    
    fun refreshAvailableShifts()

    fun doNotRefreshAvailableShifts()

    fun shiftHistoryRefreshStream(): Observable<Boolean>

    fun refreshShiftHistory()

    fun doNotRefreshShiftHistory()
}
