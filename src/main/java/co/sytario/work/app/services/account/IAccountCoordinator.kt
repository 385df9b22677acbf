package co.sytario.work.app.services.account

import io.reactivex.Observable

/**
 * Shares account error codes and progress visibility between screens.
 */
interface IAccountCoordinator {
    fun accountErrorStream(): Observable<Int>
    fun showError(errorType: Int)

    fun showProgress()
    fun hideProgress()
    fun progressVisibility(): Observable<Boolean>
}
