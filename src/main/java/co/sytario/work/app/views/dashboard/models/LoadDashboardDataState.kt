package co.sytario.work.app.views.dashboard.models

/**
 * Progress of loading the dashboard data.
 */
sealed class LoadDashboardDataState {
    /**
     * These are plain classes, so two instances are never equal.
     */
    class LoadingDashboardData : LoadDashboardDataState()
    class LoadedDashboardData : LoadDashboardDataState()
    class LoadDashboardDataFailed : LoadDashboardDataState()
}
