/*
 * Defines, as a sealed hierarchy, the inputs the strike screen's MVI loop can receive, so a `when`
 * over them can be exhaustive.
 */
package co.sytario.work.app.views.strikes

import com.coreyhorn.mvpiframework.MVIEvent

sealed class StrikeEvent: MVIEvent() {
    data class LoadStrike(val strikeId: String): StrikeEvent()
    class TapContact: StrikeEvent()
    class TapAcknowledge: StrikeEvent()
    /**
     * Unlike the other taps, retry carries an isAccepted flag.
     */
    data class TapRetry(val isAccepted: Boolean): StrikeEvent()
    class Navigated(): StrikeEvent()
    class SnackbarShown(): StrikeEvent()
}
