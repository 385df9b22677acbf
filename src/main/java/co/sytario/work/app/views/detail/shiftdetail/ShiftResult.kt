package co.sytario.work.app.views.detail.shiftdetail

import java.util.Date

/*
 * Represents a shift result.
 */
data class ShiftResult(
    val cancelled: Boolean?,
    val cancelReason: String?,
    val payAmount: Double?,
    val minutesRequested: Int,
    val minutesWorked: Int?,
    val startedTime: Date?,
    val endedTime: Date?,
    val managerFeedback: String?,
    val noShow: Boolean?,
    val noShowReason: String?,
    val overtimeMinutes: Int?,
    val overtimeRate: Double?,
    val overtimeWage: Double?,
    val workerPaymentStatus: WorkerPaymentState
)
