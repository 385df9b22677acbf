/*
 * Reports whether an account is locked, with an optional reason that defaults to null.
 */
package co.sytario.work.app.services.shiftdetail

data class AccountStatus(
    val locked: Boolean,
    val reason: String? = null
)
