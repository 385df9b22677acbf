/*
 * Pairs a loading flag with a display mode for a list.
 */
package co.sytario.work.app.views.dashboard.models

data class ListState(val isLoading: Boolean, val displayMode: DisplayMode)
