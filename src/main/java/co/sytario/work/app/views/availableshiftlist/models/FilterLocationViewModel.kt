/*
 * Immutable row data for one location filter option: its id, display name and whether it is
 * currently selected.
 */
package co.sytario.work.app.views.availableshiftlist.models

data class FilterLocationViewModel (
    val id: String,
    val name: String,
    val isSelected: Boolean,
)
