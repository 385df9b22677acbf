/*
 * Models the three account states the coordinator publishes: unrestricted, restricted until a
 * date, or locked.
 */
package co.sytario.work.app.services.coordinators.global

import java.util.Date

sealed class AccountRestrictionStatus {
    /**
     * Unrestricted is a plain class, so two instances never compare equal.
     */
    class Unrestricted(): AccountRestrictionStatus()
    data class Restricted(
        val endDate: Date,
        val reason: String?
    ) : AccountRestrictionStatus()
    data class Locked(
        val reason: String?
    ) : AccountRestrictionStatus()
}
