/*
 * Earnings requests whose outcomes arrive on earningsResults, not as return values.
 */
package co.sytario.work.app.services.account

import io.reactivex.Observable

interface IEarningsService {
    fun getEarnings()
    fun earningsResults(): Observable<EarningsServiceResult>
}
