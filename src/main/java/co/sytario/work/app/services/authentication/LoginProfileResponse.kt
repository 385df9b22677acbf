/*
 * User profile fields read from the login response; only avatarUrl may be null.
 */
package co.sytario.work.app.services.authentication

data class LoginProfileResponse(
    val id: String,
    val workUserId: String,
    val firstName: String,
    val lastName: String,
    val emailAddress: String,
    val avatarUrl: String?
)
