/*
 * Signals for the whole process that tell the dashboard, available-shifts and shift-history
 * screens whether to reload, each through its own debounced stream. Calls within 300 ms of each
 * other collapse, and only the last value reaches subscribers. The dashboard signal also carries
 * the date last set through updateDashboardDate.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.TimeUnit

object DataRefreshCoordinator
    : IDataRefreshCoordinator
{
    private val DEFAULT_STREAM_DEBOUNCE = 300
    
    // Starts as the time this object is first initialised. It is read at each refreshDashboard
    // call, so updateDashboardDate must come first for a new date to be sent.
    private var dashDate = Date()

    private val dashboardDataRefreshNeeded = PublishSubject.create<DashboardRefresh>()
    private val availableShiftsRefreshNeeded = PublishSubject.create<Boolean>()
    private val shiftHistoryRefreshNeeded = PublishSubject.create<Boolean>()

    override fun dashboardRefreshStream(): Observable<DashboardRefresh> {
        // For example, refreshDashboard then doNotRefreshDashboard 100 ms apart delivers only
        // DoNotRefresh.
        return dashboardDataRefreshNeeded
                .debounce(DEFAULT_STREAM_DEBOUNCE.toLong(), TimeUnit.MILLISECONDS)
    }
    
    override fun refreshDashboard() {
        dashboardDataRefreshNeeded.onNext(DashboardRefresh.Refresh(true, dashDate))
    }

    override fun doNotRefreshDashboard() {
        dashboardDataRefreshNeeded.onNext(DashboardRefresh.DoNotRefresh())
    }

    override fun updateDashboardDate(date: Date) {
        dashDate = date
    }

    override fun availableShiftsRefreshStream(): Observable<Boolean> {
        return availableShiftsRefreshNeeded
                .debounce(DEFAULT_STREAM_DEBOUNCE.toLong(), TimeUnit.MILLISECONDS)
    }

    override fun refreshAvailableShifts() {
        availableShiftsRefreshNeeded.onNext(true)
    }

    override fun doNotRefreshAvailableShifts() {
        availableShiftsRefreshNeeded.onNext(false)
    }

    override fun shiftHistoryRefreshStream(): Observable<Boolean> {
        return shiftHistoryRefreshNeeded
                .debounce(DEFAULT_STREAM_DEBOUNCE.toLong(), TimeUnit.MILLISECONDS)
    }

    override fun refreshShiftHistory() {
        shiftHistoryRefreshNeeded.onNext(true)
    }

    override fun doNotRefreshShiftHistory() {
        shiftHistoryRefreshNeeded.onNext(false)
    }
}
