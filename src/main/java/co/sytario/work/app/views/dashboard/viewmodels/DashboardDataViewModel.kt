/*
 * Bundles the dashboard's display values: the user's names and optional avatar URL, shift and
 * strike counts, payroll hours, and the available-shift card logo URLs with their count.
 */
package co.sytario.work.app.views.dashboard.viewmodels

data class DashboardDataViewModel(
    val firstNameDisplay: String,
    val nameDisplay: String,
    val avatarUrl: String?,
    val completedShiftsText: String,
    val completedShiftsCount:Int,
    val recommendedPercentage: String,
    val strikeCount: Int,
    val payrollHoursClaimed: String,
    val availableShiftCardLogoUrls: List<String>,
    val availableShiftCardCount: Int
)
