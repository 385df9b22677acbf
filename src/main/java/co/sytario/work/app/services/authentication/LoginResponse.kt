/*
 * Top-level login response body, which wraps the payload in a content field.
 */
package co.sytario.work.app.services.authentication

data class LoginResponse(
    val content: LoginUserResponse
)
