/*
 * Outcomes the interactor pushes from events, service responses and connectivity changes; the
 * presenter turns each one into a new HistoryDetailState.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

import com.coreyhorn.mvpiframework.MVIResult

sealed class HistoryDetailResult: MVIResult() {
    class ShiftLoading : HistoryDetailResult()
    data class ShiftLoaded(val shift: ShiftHistoryDetailViewModel) : HistoryDetailResult()
    class ShiftLoadError : HistoryDetailResult()
    class Refreshing : HistoryDetailResult()
    data class ConnectivityChange(val isActive: Boolean) : HistoryDetailResult()
}
