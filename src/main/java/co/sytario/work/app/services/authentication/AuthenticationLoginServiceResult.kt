/*
 * Login outcomes: Success carries the optional required-document list from the response, while the
 * bad-credential and network cases carry no data.
 */
package co.sytario.work.app.services.authentication

import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem

sealed class AuthenticationLoginServiceResult {
    data class Success(val requiredDocuments: List<PactSafeGetCollectionItem>?) : AuthenticationLoginServiceResult()
    class BadCredentials : AuthenticationLoginServiceResult()
    class NetworkError : AuthenticationLoginServiceResult()
}
