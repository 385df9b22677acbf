package co.sytario.work.app.services.coordinators

import io.reactivex.Observable

/**
 * Signals the credentials were cleared after an unauthorized server response.
 */
interface IAuthenticationCoordinator
{
    // AuthenticationCoordinator always returns non-null, using empty strings when nothing is
    // stored.
    val authenticationIdAndToken: AuthenticationCoordinator.AuthenticationData?

    fun setUserDetailsOnDisk(memberId: String?, token: String?)

    fun unauthorizedResponses(): Observable<Any>
    
    fun publishUnauthorizedResponse()

    fun logout()
}
