package co.sytario.work.app.services.account

/**
 * Earnings totals in currency units; a missing total is null.
 */
data class EarningsData(
        val last30Days: Double?,
        val yearToDate: Double?,
        val allTime: Double?
)
