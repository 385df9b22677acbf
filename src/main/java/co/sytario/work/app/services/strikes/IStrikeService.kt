/*
 * Sends a strike reaction; its outcome arrives later on a separate results stream.
 */
package co.sytario.work.app.services.strikes

import io.reactivex.Observable

interface IStrikeService {
    fun reactToStrike(strikeId: String, isAccepted: Boolean)
    fun reactToStrikeResults(): Observable<ReactToStrikeServiceResult>
}
