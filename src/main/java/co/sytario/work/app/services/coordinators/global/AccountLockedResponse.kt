/*
 * Carries the optional reason given when an account is locked.
 */
package co.sytario.work.app.services.coordinators.global

data class AccountLockedResponse(
    val reason: String?
)
