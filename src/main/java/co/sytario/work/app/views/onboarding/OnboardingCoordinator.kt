/*
 * Singleton relay that lets any onboarding screen signal apply, exit, next or FAQ. Each call
 * pushes a fresh Any() into a PublishSubject, and only observers already subscribed receive it.
 */
package co.sytario.work.app.views.onboarding

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object OnboardingCoordinator {

    private val applications = PublishSubject.create<Any>()
    private val exits = PublishSubject.create<Any>()
    private val nexts = PublishSubject.create<Any>()
    private val faqRequests = PublishSubject.create<Any>()

    fun exit() = exits.onNext(Any())
    fun apply() = applications.onNext(Any())
    fun next() = nexts.onNext(Any())
    fun requestFAQ() = faqRequests.onNext(Any())

    fun applications(): Observable<Any> = applications
    fun exits(): Observable<Any> = exits
    fun nexts(): Observable<Any> = nexts
    fun faqRequests(): Observable<Any> = faqRequests
}
