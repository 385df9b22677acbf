/*
 * Relays account error codes and progress visibility to subscribers through two PublishSubjects,
 * which never replay past values to late subscribers.
 */
package co.sytario.work.app.services.account

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

const val ERROR_SHIFT_HISTORY_PAGE = 1
const val ERROR_SHIFT_HISTORY_INITIAL_LOAD = 2

object AccountCoordinator : IAccountCoordinator {

    private val accountErrorStream = PublishSubject.create<Int>()
    /**
     * A burst of errors within 400 ms yields only its last code.
     */
    override fun accountErrorStream(): Observable<Int> {
        return accountErrorStream
                .debounce(400, TimeUnit.MILLISECONDS)
    }

    override fun showError(errorType: Int) = accountErrorStream.onNext(errorType)

    private val progressVisibility = PublishSubject.create<Boolean>()

    override fun showProgress() = progressVisibility.onNext(true)

    override fun hideProgress() = progressVisibility.onNext(false)

    override fun progressVisibility(): Observable<Boolean> {
        // Repeated show or hide calls collapse into a single emission.
        return progressVisibility.distinctUntilChanged()
    }
}
