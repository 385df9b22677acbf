/*
 * Implements the authentication contract without any network call. Every login attempt, by
 * password or by sut, emits Success with no required documents, and every logout emits Success.
 * Emission happens synchronously on the caller's thread, so with these PublishSubjects a caller
 * must subscribe before calling an attempt method.
 */
package co.sytario.work.app.services.authentication

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MockAuthenticationService : IAuthenticationService {

    private val loginResults = PublishSubject.create<AuthenticationLoginServiceResult>()
    private val logoutResults = PublishSubject.create<AuthenticationLogoutServiceResult>()

    override fun loginResults(): Observable<AuthenticationLoginServiceResult> {
        return loginResults
    }

    override fun attemptToLogin(username: String, password: String) {
        loginResults.onNext(AuthenticationLoginServiceResult.Success(null))
    }

    override fun attemptToLoginWithSut(sut: String) {
        loginResults.onNext(AuthenticationLoginServiceResult.Success(null))
    }

    override fun logoutResults(): Observable<AuthenticationLogoutServiceResult> {
        return logoutResults
    }

    override fun attemptToLogout() {
        logoutResults.onNext(AuthenticationLogoutServiceResult.Success())
    }
}
