/*
 * The two outcomes a getEarnings request can push to earningsResults.
 */
package co.sytario.work.app.services.account

sealed class EarningsServiceResult {
    data class Success(val content: EarningsData) : EarningsServiceResult()
    class Error : EarningsServiceResult()
}
