/*
 * Three earnings totals as Doubles: thirtyDay, ytd and total.
 */
package co.sytario.work.app.views.shifthistory

data class EarningsViewModel(
    val thirtyDay: Double,
    val ytd: Double,
    val total: Double
)
