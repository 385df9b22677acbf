/*
 * Account payload; payment settings may be null, networks feeds isPrivateNetworkOnly.
 */
package co.sytario.work.app.services.account

data class Content(
        val activity: Activity,
        val profile: Profile,
        val paymentSettings: PaymentSettings?,
        val networks: List<Network>,
        val referAFriend: ReferAFriend
)
