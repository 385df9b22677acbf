/*
 * Pairs a nullable account-number string with a required nested info object.
 */
package co.sytario.work.app.services.account

data class PaymentSettings(
        val obfuscatedAccountNumber: String?,
        val paychexInfo: PaychexInfo
)
