/*
 * Logout outcomes as a closed set; none of the three cases carries any data.
 */
package co.sytario.work.app.services.authentication

sealed class AuthenticationLogoutServiceResult {
    class Success : AuthenticationLogoutServiceResult()
    class BadCredentials : AuthenticationLogoutServiceResult()
    class NetworkError : AuthenticationLogoutServiceResult()
}
