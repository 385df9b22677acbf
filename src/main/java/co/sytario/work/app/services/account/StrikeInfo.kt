/*
 * Immutable data class wrapping one integer, activeCount, with value-based equality and copy.
 */
package co.sytario.work.app.services.account

data class StrikeInfo (
    val activeCount: Int
)
