/*
 * Describes an update prompt; required decides whether it shows regardless of seenSoftForce.
 */
package co.sytario.work.app.services.coordinators.global

data class ApplicationUpdateResponse(
    val required: Boolean,
    val reason: String?
)
