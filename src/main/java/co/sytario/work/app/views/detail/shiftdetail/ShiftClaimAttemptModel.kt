/*
 * Pairs a shift id with an optional flex start option view model.
 */
package co.sytario.work.app.views.detail.shiftdetail

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionViewModel

data class ShiftClaimAttemptModel(
        val id : String,
        val flexStartDetails : FlexStartOptionViewModel?
)
