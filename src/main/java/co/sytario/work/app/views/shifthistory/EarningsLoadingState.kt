/*
 * Earnings load status: in progress, loaded with figures, or failed; only Loaded carries data.
 */
package co.sytario.work.app.views.shifthistory

sealed class EarningsLoadingState {
    class EarningsLoading : EarningsLoadingState()
    data class Loaded(val earnings: EarningsViewModel) : EarningsLoadingState()
    class Error : EarningsLoadingState()
}
