/*
 * Holds user profile fields, all nullable, including whether onboarding is complete.
 */
package co.sytario.work.app.services.account

data class Profile(
        val avatarUrl: String?,
        val fullName: String?,
        val address: String?,
        val bio: String?,
        val email: String?,
        val phone: String?,
        val onboardingComplete: Boolean?
)
