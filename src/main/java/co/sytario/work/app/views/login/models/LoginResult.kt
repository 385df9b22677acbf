/*
 * MVI results for the login screen; most carry no data, and as plain classes no two instances ever
 * compare equal.
 */
package co.sytario.work.app.views.login.models

import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem
import com.coreyhorn.mvpiframework.MVIResult

sealed class LoginResult : MVIResult() {
    class RequestInProgress : LoginResult()
    /**
     * documents is null or empty when no terms need accepting.
     */
    class LoginSuccess(val documents: List<PactSafeGetCollectionItem>?) : LoginResult()
    class BadCredentials : LoginResult()
    class NetworkFailure : LoginResult()
    class UnknownError : LoginResult()
    class SnackbarDismissed : LoginResult()
    class ShowOnboarding : LoginResult()
    class ShowForgotPasswordWeb(val username: String) : LoginResult()
    class Navigated : LoginResult()
    class ResizeVideo : LoginResult()
    class ResizedVideo : LoginResult()
    class ConnectivityChange(val isActive: Boolean) : LoginResult()
    class ShowManagerInterest : LoginResult()
}
