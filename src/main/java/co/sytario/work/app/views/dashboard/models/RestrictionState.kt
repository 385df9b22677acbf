/*
 * Sealed restriction cases; both non-None cases carry a reason that may be null.
 */
package co.sytario.work.app.views.dashboard.models

import java.util.Date

sealed class RestrictionState {
    class None : RestrictionState()
    data class AccountLocked(val reason: String?) : RestrictionState()
    /**
     * Only this case also carries a non-null end Date.
     */
    data class AccountRestricted(val endDate: Date, val reason: String?) : RestrictionState()
}
