/*
 * Immutable value holding a brand's name, logo URL and training URL, each of which may be null.
 */
package co.sytario.work.app.views.detail.shiftdetail

data class Brand(
    val name: String?,
    val logoUrl: String?,
    val trainingUrl: String?
)
