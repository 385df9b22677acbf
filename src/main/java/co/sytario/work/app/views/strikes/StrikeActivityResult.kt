/*
 * Results fed to the presenter: either a whole strike list to install, or the id of one strike to
 * remove from it.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.services.coordinators.global.Strike

import com.coreyhorn.mvpiframework.MVIResult

sealed class StrikeActivityResult : MVIResult() {

    data class SetStrikeList(
            val strikes: List<Strike>
    ) : StrikeActivityResult()

    data class DismissStrike(
            val dismissedStrike: String
    ) : StrikeActivityResult()
}
