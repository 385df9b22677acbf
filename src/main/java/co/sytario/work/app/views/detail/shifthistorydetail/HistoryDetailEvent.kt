/*
 * User intents: load a shift by its id, or refresh the shift loaded last.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

import com.coreyhorn.mvpiframework.MVIEvent

sealed class HistoryDetailEvent: MVIEvent() {
    data class LoadShift(val shiftId: String) : HistoryDetailEvent()
    class Refresh : HistoryDetailEvent()
}
