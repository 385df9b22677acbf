/*
 * Top-level wrapper around the sections of one global response.
 */
package co.sytario.work.app.services.coordinators.global

data class GlobalResponse(
        val global : GlobalSections?
)
