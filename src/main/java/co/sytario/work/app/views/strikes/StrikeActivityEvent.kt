/*
 * The single view event, carrying the intent's strike list to the interactor.
 */
package co.sytario.work.app.views.strikes

import co.sytario.work.app.services.coordinators.global.Strike

import com.coreyhorn.mvpiframework.MVIEvent

sealed class StrikeActivityEvent : MVIEvent() {
    data class SetStrikeList(val strikes: List<Strike>) : StrikeActivityEvent()
}
