/*
 * Lists every outcome the strike interactor can emit for the presenter's reducer to turn into
 * state.
 */
package co.sytario.work.app.views.strikes

import com.coreyhorn.mvpiframework.MVIResult

sealed class StrikeResult : MVIResult() {
    /**
     * strikeId is the interactor's current id at the moment the service result was mapped.
     */
    class ReactToStrikeServiceSuccess(val isAccepted: Boolean, val strikeId: String) : StrikeResult()
    class ReactToStrikeServiceFailure(val isAccepted: Boolean) : StrikeResult()
    class ContactTapped : StrikeResult()
    class AcknowledgeTapped : StrikeResult()
    class Navigated : StrikeResult()
    class SnackbarShown : StrikeResult()
    class Loaded : StrikeResult()
    /**
     * The only data class here, so two instances with the same flag are equal.
     */
    data class ConnectivityChange(val isActive: Boolean) : StrikeResult()
}
