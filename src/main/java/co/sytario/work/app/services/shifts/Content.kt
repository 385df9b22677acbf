/*
 * Pairs a total count with a list of claimed shifts; total is not derived from the list.
 */
package co.sytario.work.app.services.shifts

data class Content(val total: Int, val shifts: List<ClaimedShift>)
