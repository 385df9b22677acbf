/*
 * Carries the URL string that PeoService reports as a success when non-empty.
 */
package co.sytario.work.app.services.account

data class PeoLink(
    val peoUrl: String
)
