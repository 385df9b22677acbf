/*
 * Reduces each interactor result into a new HistoryDetailState by copying the previous state.
 * ShiftLoading and Refreshing both set the loading state, a load error sets the error state, and
 * connectivity changes toggle the alert flag. A loaded shift also picks its banner: cancellation
 * wins over no-show, and no-show wins over payment status.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

import co.sytario.work.app.views.detail.shiftdetail.WorkerPaymentState

import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

class ShiftHistoryDetailPresenter: MVIViewModel<HistoryDetailEvent, HistoryDetailResult, HistoryDetailState>() {
    override fun provideInteractor(events: Observable<HistoryDetailEvent>) = ShiftHistoryDetailInteractor(events)

    override fun resultToState(previousState: HistoryDetailState, result: HistoryDetailResult): HistoryDetailState  = when (result){
        is HistoryDetailResult.ShiftLoading -> previousState.copy(shiftLoadingState = ShiftLoadingState.Loading())
        is HistoryDetailResult.ShiftLoaded -> {
            // Example: a cancelled shift that is also PAID gets Cancelled, while a PENDING shift
            // that is neither cancelled nor a no-show gets HoursApproved.
            val alertState = when {
                result.shift.isCancelled -> AlertState.Cancelled()
                result.shift.isNoShow -> AlertState.NoShow()
                else -> when (result.shift.paymentStatus) {
                    WorkerPaymentState.PENDING -> AlertState.HoursApproved()
                    WorkerPaymentState.PENDING_CONFIRMATION -> AlertState.PendingManagerApproval()
                    WorkerPaymentState.PAID -> AlertState.Paid()
                    else -> AlertState.None()
                }
            }
            // Only this branch changes alertState, so every other result keeps the previous
            // banner.
            previousState.copy(alertState = alertState, shiftLoadingState = ShiftLoadingState.Loaded(result.shift))
        }
        is HistoryDetailResult.ShiftLoadError -> previousState.copy(shiftLoadingState = ShiftLoadingState.Error())
        is HistoryDetailResult.Refreshing -> previousState.copy(shiftLoadingState = ShiftLoadingState.Loading())
        is HistoryDetailResult.ConnectivityChange-> previousState.copy(connectivityAlertVisible = !result.isActive)
    }
}
