/*
 * Holds the message read from a 412 error body by PeoService.
 */
package co.sytario.work.app.services.account

data class PeoError(
    val message: String
)
