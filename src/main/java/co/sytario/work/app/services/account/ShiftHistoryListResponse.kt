/*
 * Wraps a nullable list of PaymentResponse items as the response content.
 */
package co.sytario.work.app.services.account

data class ShiftHistoryListResponse(
        val content: List<PaymentResponse>?
)
