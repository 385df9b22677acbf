/*
 * Implements IDashboardService without any network call or token. Each getDashboardData call emits
 * the same hard-coded Success at once on the caller's thread. The subject does not replay, so
 * observers must subscribe first.
 */
package co.sytario.work.app.services.dashboard

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MockDashboardService : IDashboardService {

    private val serviceResults: PublishSubject<DashboardServiceResult> = PublishSubject.create()

    override fun serviceResults(): Observable<DashboardServiceResult> {
        return serviceResults
    }

    override fun getDashboardData() {
        val logoUrls = arrayListOf("https://cdn.example/ui/app/logos/burger_king.png", "https://cdn.example/ui/app/icons/food-and-restaurant.png")
        val availableShifts = AvailableShiftsSummary(298, logoUrls)
        // Positional arguments follow DashboardData's order: 135 completed shifts, 1 strike, 0.98
        // recommended percentage and 298 available shifts.
        val dashboardData = DashboardData(
                "Franklin",
                "Roosevelt",
                "http://news.coinupdate.com/wp-content/uploads/2014/12/roosevelt-medal.jpg",
                135,
                1,
                0.98,
                "10h 45m",
                availableShifts)

        serviceResults.onNext(DashboardServiceResult.Success(dashboardData))
    }
}
