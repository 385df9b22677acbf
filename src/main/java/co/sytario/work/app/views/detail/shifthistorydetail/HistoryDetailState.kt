/*
 * Immutable screen state; the presenter builds each new one with copy, so fields it doesn't set
 * carry over unchanged.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

import com.coreyhorn.mvpiframework.MVIState

data class HistoryDetailState (val alertState: AlertState,
                               val shiftLoadingState: ShiftLoadingState,
                               val connectivityAlertVisible: Boolean = false): MVIState()
