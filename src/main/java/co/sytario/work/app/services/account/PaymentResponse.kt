/*
 * One payment from the server; only id, name and description are nullable.
 */
package co.sytario.work.app.services.account

import java.util.Date

data class PaymentResponse(
        val id: String?,
        val name: String?,
        val description: String?,
        val date: Date,
        val total: Double,
        val status: Status,
        val pending: Boolean
)
