/*
 * Screen state holding the pending navigation target and whether the logout confirmation dialog
 * shows.
 */
package co.sytario.work.app.views.settings.models

import com.coreyhorn.mvpiframework.MVIState

data class SettingsState(val navState: NavState,
                         val logoutDialog: Boolean = false) : MVIState()
