/*
 * Both lists are nullable, so a missing list stays distinct from an empty one.
 */
package co.sytario.work.app.services.shifts

data class LegacyAvailableShiftListContent(
    val filterLocations: List<FilterLocation>?,
    val shifts: List<AvailableShift>?
)
