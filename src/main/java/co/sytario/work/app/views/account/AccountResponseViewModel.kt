/*
 * Holds the account figures and profile details shown on the account screen.
 */
package co.sytario.work.app.views.account

/**
 * Counts and amounts arrive as preformatted strings, with earnings already split into dollars and
 * cents. Hours and the refer amount stay Double, and bio is the only nullable field.
 */
data class AccountResponseViewModel(
    val isPrivateOnly: Boolean,
    val numberOfShifts: String,
    val rating: String,
    val hiredRate: String,
    val earningsDollars: String,
    val earningsCents: String,
    val pendingManagerApproval: String,
    val pendingPayroll: String,
    val hoursWorked: Double,
    val bonusHoursTotal: Double,
    val numberOfStrikes: Int,
    val displayName: String,
    val address: String,
    val profileImageUrl: String,
    val bio: String?,
    val email: String,
    val phone: String,
    val accountNumber: String,
    val showReferAFriend: Boolean,
    val referAmount: Double
)
