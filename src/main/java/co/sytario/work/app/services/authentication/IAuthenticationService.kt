/*
 * Authentication contract: the attempt methods return nothing, and their outcomes arrive on the
 * matching results stream.
 */
package co.sytario.work.app.services.authentication

import io.reactivex.Observable

interface IAuthenticationService {
    fun loginResults(): Observable<AuthenticationLoginServiceResult>
    fun attemptToLogin(username: String, password: String)
    fun attemptToLoginWithSut(sut: String)

    fun logoutResults(): Observable<AuthenticationLogoutServiceResult>
    fun attemptToLogout()
}
