/*
 * Dashboard fields, mostly nullable; only payrollHoursClaimed is declared non-null, and
 * availableShifts nests an AvailableShiftsSummary.
 */
package co.sytario.work.app.services.dashboard

data class DashboardData(
        val firstName: String?,
        val lastName: String?,
        val avatarUrl: String?,
        val completedShifts: Int?,
        val strikes: Int?,
        val recommendedPercentage: Double?,
        val payrollHoursClaimed: String,
        val availableShifts: AvailableShiftsSummary?
)
