/*
 * Adds one nesting level, holding the claimed-shift Content under its content property.
 */
package co.sytario.work.app.services.shifts

data class ClaimedShiftList(val content: Content)
