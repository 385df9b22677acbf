/*
 * Load progress of the screen; only Loaded carries the shift to display.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

sealed class ShiftLoadingState {
    class None : ShiftLoadingState()
    class Error : ShiftLoadingState()
    class Loading : ShiftLoadingState()
    class Loaded(val shift: ShiftHistoryDetailViewModel): ShiftLoadingState()
}
