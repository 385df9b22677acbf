/*
 * The fetch and confirm calls return nothing, so any result has to reach callers through the two
 * Observable streams.
 */
package co.sytario.work.app.services.pactsafe

import io.reactivex.Observable

interface IPactSafeService {
    fun getPactSafeRequiredCollection()
    fun pactSafeRequiredCollectionStream() : Observable<ArrayList<PactSafeGetCollectionItem>>
    fun pactSafeConfirmStream() : Observable<PactSafeServicePostResponse>
    fun postPactSafeConfirm(documentVersionIds: List<String>)
}
