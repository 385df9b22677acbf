/*
 * Closed set of claim, drop and waitlist progress states; only ClaimFailed and JoinWaitlistFailed
 * carry an ErrorType, and it may be null.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import co.sytario.work.app.services.ErrorType

sealed class ClaimState {
    class None : ClaimState()

    class AttemptingToClaim : ClaimState()

    data class ClaimFailed(val errorType: ErrorType?) : ClaimState()

    class ClaimSucceeded : ClaimState()

    class AttemptingToDrop : ClaimState()

    class DropFailed : ClaimState()

    class DropSucceeded : ClaimState()

    class AttemptingToJoinWaitlist : ClaimState()

    /**
     * Not a data class, unlike ClaimFailed, so equality is by identity.
     */
    class JoinWaitlistFailed(val errorType: ErrorType?) : ClaimState()

    class JoinWaitlistSucceeded : ClaimState()
}
