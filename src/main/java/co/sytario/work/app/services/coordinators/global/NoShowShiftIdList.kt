/*
 * Holds a single string identifier as a standalone data value.
 */
package co.sytario.work.app.services.coordinators.global

data class NoShowShiftIdList(
        val id: String
)
