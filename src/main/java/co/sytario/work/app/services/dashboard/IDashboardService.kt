/*
 * getDashboardData returns nothing, and each outcome arrives through serviceResults instead.
 */
package co.sytario.work.app.services.dashboard

import io.reactivex.Observable

interface IDashboardService {
    fun serviceResults(): Observable<DashboardServiceResult>
    fun getDashboardData()
}
