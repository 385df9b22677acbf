/*
 * Singleton relaying resize requests from LoginActivity's layout passes to subscribers of
 * videoResizeRequests.
 */
package co.sytario.work.app.views.login

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object LoginCoordinator {
    private val resizeRequests = PublishSubject.create<Any>()

    fun videoResizeRequests(): Observable<Any> {
        // Emits only after 100 ms with no newer request.
        return resizeRequests.debounce( 100, TimeUnit.MILLISECONDS)
    }

    fun requestVideoResize() {
        resizeRequests.onNext(Any())
    }
}
