/*
 * Enumerates the payment states held by ShiftResult's workerPaymentStatus field.
 */
package co.sytario.work.app.views.detail.shiftdetail

enum class WorkerPaymentState {
    PAID,
    PENDING,
    PENDING_CONFIRMATION,
    UNKNOWN
}
