@file:JvmName("NetworkKt")

package co.sytario.work.app.services

/**
 * Equals the 7-second connect and read timeouts in getClient.
 */
const val NETWORK_TIMEOUT_MS: Long = 7000
/**
 * Thirty seconds.
 */
const val THIRTY_SECOND_TIMEOUT_MS: Long = 30000
