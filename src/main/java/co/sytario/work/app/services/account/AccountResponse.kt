/*
 * Wraps the account payload and checks its network types.
 */
package co.sytario.work.app.services.account

data class AccountResponse(
    val content: Content
) {
    /**
     * True when every network is PRIVATE; an empty list also gives true.
     */
    fun isPrivateNetworkOnly() : Boolean {
        for (network in this.content.networks) {
            if (network.networkType != NetworkType.PRIVATE) {
                return false
            }
        }

        return true
    }
}
