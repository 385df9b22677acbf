/*
 * Activity figures for the account; rating, hired rate and both pending earnings are nullable, the
 * rest required.
 */
package co.sytario.work.app.services.account

data class Activity(
        val shiftsWorked: Int,
        val rating: Double?,
        val hiredRate: Double?,
        val earningsYTD: Double,
        val earningsPendingApproval: Double?,
        val earningsPendingPayroll: Double?,
        val bonusInfo: BonusInfo,
        val strikeInfo: StrikeInfo
)
