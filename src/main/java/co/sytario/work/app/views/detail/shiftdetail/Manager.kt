/*
 * Immutable value holding a manager's first name, last name, avatar URL and phone, each of which
 * may be null.
 */
package co.sytario.work.app.views.detail.shiftdetail

data class Manager(
    val firstName: String?,
    val lastName: String?,
    val avatarUrl: String?,
    val phone: String?
)
