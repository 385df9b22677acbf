/*
 * Answers each strike reaction with an immediate success on a PublishSubject, delivered
 * synchronously inside reactToStrike to current subscribers only; no error result is ever emitted.
 */
package co.sytario.work.app.services.strikes

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MockStrikeService : IStrikeService {
    private val reactToStrikeResults = PublishSubject.create<ReactToStrikeServiceResult>()

    override fun reactToStrike(strikeId: String, isAccepted: Boolean) {
        this.reactToStrikeResults.onNext(ReactToStrikeServiceResult.Success(strikeId, isAccepted))
    }

    override fun reactToStrikeResults(): Observable<ReactToStrikeServiceResult> = this.reactToStrikeResults
}
