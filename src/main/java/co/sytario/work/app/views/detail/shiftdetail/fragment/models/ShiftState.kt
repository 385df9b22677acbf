/*
 * Sealed shift states: Loading and Error carry nothing, while NewShift, Shift and UpdateShift each
 * wrap a ShiftDetailViewModel, so an exhaustive when must handle all five.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel

sealed class ShiftState {
    class Loading: ShiftState()
    class Error: ShiftState()
    data class NewShift(val shift: ShiftDetailViewModel): ShiftState()
    data class Shift(val shift: ShiftDetailViewModel): ShiftState()
    data class UpdateShift(val shift: ShiftDetailViewModel): ShiftState()
}
