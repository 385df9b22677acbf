/*
 * Immutable value with two required counts, group and filled, plus an optional list of members.
 */
package co.sytario.work.app.views.detail.shiftdetail

data class Group(
    val groupCount: Int,
    val filledCount: Int,
    val groupMembers: List<GroupMember>?
)
