/*
 * Single screen state that joins load progress, pending navigation, logout dialog visibility and
 * snackbar.
 */
package co.sytario.work.app.views.account

import com.coreyhorn.mvpiframework.MVIState

data class AccountState(
    val loadingState: LoadingState,
    val navState: NavState,
    val logoutDialogVisible: Boolean,
    val snackbarState: SnackbarState
) : MVIState()
