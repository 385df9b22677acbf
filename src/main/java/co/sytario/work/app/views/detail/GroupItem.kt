/*
 * Holds one group row's image URL and name for the adapter.
 */
package co.sytario.work.app.views.detail

data class GroupItem(
    val imageUrl: String,
    val displayName: String
)
