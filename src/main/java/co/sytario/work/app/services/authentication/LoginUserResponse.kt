/*
 * Login payload: the token, the profile, and an optional document list that is passed on to
 * Success.
 */
package co.sytario.work.app.services.authentication

import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem

data class LoginUserResponse(
    val token: String,
    val profile: LoginProfileResponse,
    val requiredDocuments: List<PactSafeGetCollectionItem>?
)
