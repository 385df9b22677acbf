package co.sytario.work.app.services.account

import io.reactivex.Observable

/**
 * getAccountInfo returns nothing; its outcome arrives on accountInfoResults.
 */
interface IAccountService {
    fun getAccountInfo()
    fun accountInfoResults(): Observable<AccountInfoResult>
}
