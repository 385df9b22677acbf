/*
 * Summarises available shifts as a total count plus optional logo URLs.
 */
package co.sytario.work.app.services.dashboard

data class AvailableShiftsSummary(
        val total: Int,
        val logoUrls: List<String>?
)
