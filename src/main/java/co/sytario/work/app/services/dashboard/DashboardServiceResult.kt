/*
 * Either the fetched DashboardData or an Error whose message defaults empty.
 */
package co.sytario.work.app.services.dashboard

sealed class DashboardServiceResult {
    class Success(val content: DashboardData) : DashboardServiceResult()
    class Error(val error: String = "") : DashboardServiceResult()
}
