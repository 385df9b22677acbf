/*
 * Either no restriction, or one with a required end date and an optional reason.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import java.util.Date

sealed class RestrictionState {
    class None: RestrictionState()

    data class AccountRestricted(val endDate: Date, val reason: String?): RestrictionState()
}
