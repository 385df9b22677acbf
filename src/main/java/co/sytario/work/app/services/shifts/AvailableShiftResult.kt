/*
 * Wraps the available-shift list content in a single content field.
 */
package co.sytario.work.app.services.shifts

data class AvailableShiftResult(
    val content: AvailableShiftListContent
)
