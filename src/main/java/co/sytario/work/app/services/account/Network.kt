/*
 * Wraps the NetworkType the server reports for a network.
 */
package co.sytario.work.app.services.account

data class Network(val networkType: NetworkType)
