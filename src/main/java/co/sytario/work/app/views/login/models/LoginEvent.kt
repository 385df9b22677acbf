package co.sytario.work.app.views.login.models

import co.sytario.work.app.services.Services
import com.coreyhorn.mvpiframework.MVIEvent

/**
 * Events carrying credentials are plain classes, so their toString() holds no password or token.
 */
sealed class LoginEvent : MVIEvent() {
    class LoginAttempt(val username: String, val password: String) : LoginEvent()
    class SnackbarDismiss : LoginEvent()
    class PreexistingAuthentication(val userId: String, val token: String) : LoginEvent()
    class LearnAndApply : LoginEvent()
    class ShowForgotPasswordWeb(val username: String) : LoginEvent()
    class Navigated : LoginEvent()
    class ResizedVideo : LoginEvent()
    class ManagerInterest : LoginEvent()
}

/**
 * Logs user actions by name only; nothing is logged while Services.eventHandler is null.
 */
fun LoginEvent.logEvent() {
    val eventHandler = Services.eventHandler ?: return
    when (this) {
        is LoginEvent.LoginAttempt -> eventHandler.logObfuscatedEvent("Login_Attempt")
        is LoginEvent.LearnAndApply -> eventHandler.logObfuscatedEvent("Login_Learn_And_Apply")
        is LoginEvent.ShowForgotPasswordWeb -> eventHandler.logObfuscatedEvent("Login_Forgot_Password")
        is LoginEvent.ManagerInterest -> eventHandler.logObfuscatedEvent("Login_Manager_Interest")
        is LoginEvent.SnackbarDismiss,
        is LoginEvent.PreexistingAuthentication,
        is LoginEvent.Navigated,
        is LoginEvent.ResizedVideo -> Unit
    }
}
