/*
 * Holds the state machine for the update screen. It builds the interactor that feeds it results
 * and reduces each result into a new ForceUpdateState for the fragment. Requirement results only
 * swap the dialog and keep the rest of the previous state. User-choice results replace the whole
 * state with a navigation target and a hidden dialog. A preset requirement is handed to
 * ForceUpdateService, so it must be assigned before provideInteractor runs.
 */
package co.sytario.work.app.views.startup.forceupdate

import co.sytario.work.app.services.startup.ForceUpdateService
import co.sytario.work.app.views.startup.models.DialogState
import co.sytario.work.app.views.startup.models.ForceUpdateEvent
import co.sytario.work.app.views.startup.models.ForceUpdateResult
import co.sytario.work.app.views.startup.models.ForceUpdateState
import co.sytario.work.app.views.startup.models.NavigationState
import co.sytario.work.app.views.startup.models.logEvent
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.Observable

class ForceUpdatePresenter: MVIViewModel<ForceUpdateEvent, ForceUpdateResult, ForceUpdateState>() {
    // Set before the first bind when the requirement is already known; the config check is then
    // skipped.
    var requirement: ForceUpdateService.ForceUpdateRequirement? = null

    override fun provideInteractor(events: Observable<ForceUpdateEvent>): MVIInteractor<ForceUpdateEvent, ForceUpdateResult> {
        // Logs each event through its own subscription, separate from the interactor's.
        events.doOnNext { logEvent(it) }.subscribe()
        // requirement is read once here, so assigning it later does not reach the service that is
        // already built.
        return ForceUpdateInteractor(events, ForceUpdateService(requirement))
    }

    override fun resultToState(previousState: ForceUpdateState, result: ForceUpdateResult): ForceUpdateState {
        // For example, DismissUpgrade arrives as DialogDismissed and yields ContinueInApp with the
        // dialog hidden, so the fragment moves on in the app. EvaluationInProgress returns to idle
        // until the next requirement result arrives.
        return when (result) {
            is ForceUpdateResult.HardForceRequired -> previousState.copy(
                dialogState = DialogState.ShowHardForceUpdate())
            is ForceUpdateResult.SoftForceRequired -> previousState.copy(
                dialogState = DialogState.ShowSoftForceUpdate())
            is ForceUpdateResult.NoForceRequired -> ForceUpdateState(
                navigationState = NavigationState.ContinueInApp(),
                dialogState = DialogState.Hidden())
            is ForceUpdateResult.UpgradeAccepted -> ForceUpdateState(
                navigationState = NavigationState.NavigateToStore(),
                dialogState = DialogState.Hidden())
            is ForceUpdateResult.ApplicationClosed -> ForceUpdateState(
                navigationState = NavigationState.CloseApp(),
                dialogState = DialogState.Hidden())
            is ForceUpdateResult.DialogDismissed -> ForceUpdateState(
                navigationState = NavigationState.ContinueInApp(),
                dialogState = DialogState.Hidden())
            is ForceUpdateResult.EvaluationInProgress -> ForceUpdateState.idle()
        }
    }
}
