/*
 * Banner kinds the presenter picks for a loaded shift, based on cancellation, no-show or payment
 * status.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

sealed class AlertState {
    class None : AlertState()
    class PendingManagerApproval : AlertState()
    class Paid : AlertState()
    class HoursApproved : AlertState()
    class Cancelled : AlertState()
    class NoShow : AlertState()
}
