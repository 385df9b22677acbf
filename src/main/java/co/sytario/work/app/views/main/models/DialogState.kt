/*
 * Sealed dialog states: claim confirmation carries a brand-training state and optional flex-start
 * details, drop confirmation carries a reason, and the drop view carries a time-warning flag,
 * while WaitlistDialog and None carry nothing.
 */
package co.sytario.work.app.views.main.models

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionViewModel

sealed class DialogState {

    data class ClaimConfirmDialog(
        val brandTrainingCheckState: BrandTrainingCheckState,
        val flexStartDetails: FlexStartOptionViewModel?
    ) : DialogState()

    class WaitlistDialog: DialogState()
    data class DropConfirmDialog(val reason: String) : DialogState()
    data class DropShiftView(val showTimeWarning: Boolean) : DialogState()
    class None : DialogState()
}
