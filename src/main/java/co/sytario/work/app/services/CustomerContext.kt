/*
 * Immutable, non-null holder of customer and user identity plus an auth token.
 */
package co.sytario.work.app.services

data class CustomerContext(
    val customerId: String,
    val customerName: String,
    val userDisplayName: String,
    val avatarUrl: String,
    val authToken: String
)
