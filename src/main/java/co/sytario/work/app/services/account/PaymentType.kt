/*
 * Lists three kinds of payment: shift work and two bonus types.
 */
package co.sytario.work.app.services.account

enum class PaymentType {
    SHIFT, REFERRAL_BONUS, MILESTONE_BONUS
}
