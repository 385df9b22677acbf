/*
 * Pair of hour counts: hours worked and hours total.
 */
package co.sytario.work.app.services.account

data class BonusInfo(
        val hoursWorked: Double,
        val hoursTotal: Double
)
