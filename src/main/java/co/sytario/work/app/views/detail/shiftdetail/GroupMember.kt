/*
 * Immutable value pairing a required display name with an optional picture string.
 */
package co.sytario.work.app.views.detail.shiftdetail

data class GroupMember(val picture: String?, val displayName: String)
