/*
 * Identifies a location by id and name, as listed in LegacyAvailableShiftListContent.
 */
package co.sytario.work.app.services.shifts

data class FilterLocation(val id: String, val name: String)
