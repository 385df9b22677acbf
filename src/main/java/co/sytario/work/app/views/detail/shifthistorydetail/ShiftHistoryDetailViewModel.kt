/*
 * Holds the display data for one past shift: its cancellation and no-show outcome with reasons,
 * employer and place, requested versus actual times, pay figures and payment status, notes,
 * contacts and tags. It holds no logic, so any derived figures must be computed by whoever builds
 * it.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

import co.sytario.work.app.views.detail.shiftdetail.Group
import co.sytario.work.app.views.detail.shiftdetail.Manager
import co.sytario.work.app.views.detail.shiftdetail.UniformData
import co.sytario.work.app.views.detail.shiftdetail.WorkerPaymentState
import co.sytario.work.app.views.shared.ShiftTagViewModel
import java.util.Date

/**
 * Nullable fields may be absent, such as actual start and end times or the bonus wage, yet
 * actualDurationInMinutes is a non-null Int even when those times are null.
 */
data class ShiftHistoryDetailViewModel(
    val isCancelled: Boolean,
    val cancellationReason: String?,
    val isNoShow: Boolean,
    val noShowReason: String?,
    val managerFeedback: String?,
    
    val positionTitle: String,
    val locationName: String,
    val address: String,
    val logoUrl: String,
    val companyName: String,

    val date: Date,
    val requestedStartTime: Date,
    val requestedEndTime: Date,
    val requestedDurationInMinutes: Int,
    val actualStartTime: Date?,
    val actualEndTime: Date?,
    val actualDurationInMinutes: Int,

    val overtimeMinutes: Int,
    val overtimeRate: Double,
    val overtimeWage: Double,
    val totalPay: Double,
    val paymentStatus: WorkerPaymentState,

    val hourlyWage: Double,
    val bonusHourlyWage: Double?,
    val hourlyTotalPay: Double?,

    val positionDetails: String,
    val additionalNotes: String,
    val locationNotes: String,
    val uniformRequirements: UniformData?,

    val managerOnDuty: String?,
    val manager: Manager?,
    val locationPhone: String?,
    val groupInfo: Group?,
    val tags: List<ShiftTagViewModel>
)
