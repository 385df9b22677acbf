/*
 * Relays the id of each strike responded to. As a PublishSubject, it reaches only subscribers
 * present when respondedToStrike is called.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object StrikeTransitionCoordinator
    : IStrikeTransitionCoordinator
{
    val strikeResponses = PublishSubject.create<String>()

    override fun strikeResponses(): Observable<String> {
        return strikeResponses
    }

    override fun respondedToStrike(strikeId: String) {
        strikeResponses.onNext(strikeId)
    }
}
