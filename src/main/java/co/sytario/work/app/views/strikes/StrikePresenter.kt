/*
 * Wires the strike screen's interactor to a network-backed strike service. It reduces each result
 * into a new StrikeState by copying the previous state and changing one field.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.services.Network
import co.sytario.work.app.services.strikes.StrikeService
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.Observable

class StrikePresenter : MVIViewModel<StrikeEvent, StrikeResult, StrikeState>() {

    /**
     * A new StrikeService over the shared Retrofit instance is built for each interactor.
     */
    override fun provideInteractor(events: Observable<StrikeEvent>): StrikeInteractor =
        StrikeInteractor(
            events = events,
            strikeService = StrikeService(Network.retrofit)
        )

    /**
     * A service success sets navigation to Finish when accepted, otherwise to ContactUs, both with
     * the strike id. A failure sets a snackbar with the same flag. Navigated and SnackbarShown
     * reset their field to None once the view reports handling it. Connectivity inverts:
     * ConnectivityChange(false) makes the alert visible.
     */
    override fun resultToState(previousState: StrikeState, result: StrikeResult): StrikeState =
        when (result) {
            is StrikeResult.Loaded -> previousState
            is StrikeResult.ContactTapped -> previousState.copy(ackActionState = AckActionState.ContactTapped())
            is StrikeResult.AcknowledgeTapped -> previousState.copy(ackActionState = AckActionState.AcknowledgeTapped())
            is StrikeResult.ReactToStrikeServiceSuccess -> previousState.copy(
                navigationState = if (result.isAccepted) NavigationState.Finish(result.strikeId) else NavigationState.ContactUs(result.strikeId)
            )
            is StrikeResult.ReactToStrikeServiceFailure -> previousState.copy(snackbarState = SnackbarState.Failure(result.isAccepted))
            is StrikeResult.Navigated -> previousState.copy(navigationState = NavigationState.None())
            is StrikeResult.SnackbarShown -> previousState.copy(snackbarState = SnackbarState.None())
            is StrikeResult.ConnectivityChange -> previousState.copy(connectivityAlertVisible = !result.isActive)
        }
}
