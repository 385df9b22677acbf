/*
 * Wraps one shift id; only the first id in a list opens the hours-submission page.
 */
package co.sytario.work.app.services.coordinators.global

data class ClockOutShiftIdList (
    val id: String
)
