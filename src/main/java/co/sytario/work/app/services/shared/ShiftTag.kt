/*
 * Pairs a tag's kind, such as GROUP, with its display label; either may be null.
 */
package co.sytario.work.app.services.shared

data class ShiftTag(
    val type: String?,
    val value: String?
)
