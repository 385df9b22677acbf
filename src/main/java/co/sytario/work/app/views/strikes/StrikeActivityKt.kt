@file:JvmName("StrikeActivityKt")

package co.sytario.work.app.views.strikes

/**
 * Intent extra key for the strike list passed to StrikeActivity.
 */
const val STRIKES = "strikes_key"
const val CONTACT_US_REQUEST_CODE = 999
