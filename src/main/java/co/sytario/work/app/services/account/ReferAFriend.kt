/*
 * Flags whether the referral feature shows, with an optional bonus amount.
 */
package co.sytario.work.app.services.account

data class ReferAFriend(
        val showFeature: Boolean,
        val referralBonus: Double?
)
