/*
 * Contract for announcing the id of each strike responded to.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable

interface IStrikeTransitionCoordinator
{
    fun respondedToStrike(strikeId: String)

    fun strikeResponses(): Observable<String>
}
