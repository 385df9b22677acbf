/*
 * Contract for publishing global responses, observing them and the derived account status;
 * seenSoftForce gates optional update prompts.
 */
package co.sytario.work.app.services.coordinators.global

import io.reactivex.Observable

interface IGlobalCoordinator {
    var seenSoftForce: Boolean
    fun clearAllStreams()
    fun globalStream(): Observable<GlobalResponse>
    fun accountRestrictionStream(): Observable<AccountRestrictionStatus>
    fun publishToGlobalStream(globalResponse: GlobalResponse)
}
