/*
 * Sealed fragment states pair Show and Shown variants for shift detail, history and history
 * detail, and only ShowShiftDetail and ShowShiftHistoryDetail carry a shift id.
 */
package co.sytario.work.app.views.main.models

sealed class FragmentVisibilityState {
    class Hidden : FragmentVisibilityState()

    class ShiftDetailShown : FragmentVisibilityState()
    data class ShowShiftDetail(val shiftId: String) : FragmentVisibilityState()

    class ShowShiftHistory : FragmentVisibilityState()
    class ShiftHistoryShown : FragmentVisibilityState()

    data class ShowShiftHistoryDetail(val shiftId: String) : FragmentVisibilityState()
    class ShiftHistoryDetailShown : FragmentVisibilityState()
}
