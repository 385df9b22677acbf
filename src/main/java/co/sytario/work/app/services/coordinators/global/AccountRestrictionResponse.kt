/*
 * Holds a restriction's end date and optional reason, copied into a Restricted status.
 */
package co.sytario.work.app.services.coordinators.global

import java.util.Date

data class AccountRestrictionResponse(
    val endDate: Date,
    val reason: String?
)
