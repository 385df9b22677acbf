/*
 * Closed set of alert kinds for the shift detail screen, so a `when` over an AlertState can be
 * exhaustive without an else branch. Every case except AccountLocked is a fieldless plain class,
 * so two separately created instances are never equal and cases are told apart with `is` checks.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

sealed class AlertState {
    class None : AlertState()
    class MustCompleteOnboarding : AlertState()
    class ShiftClaimed : AlertState()
    class ShiftStarted : AlertState()
    class ShiftDropped : AlertState()
    class Unknown : AlertState()
    class ShiftConflict : AlertState()
    class ShiftCanceled : AlertState()
    class AlreadyClaimed : AlertState()
    class Unavailable : AlertState()
    class TooManyDrops : AlertState()
    class TooManyStrikes : AlertState()
    class SelfClaimed : AlertState()

    class FirstShiftRequired : AlertState()

    class ShiftWaitlistJoined : AlertState()
    class ShiftDroppedWithBonus : AlertState()
    class ShiftOvertime : AlertState()
    class ShiftTooSoon : AlertState()
    class CertificationRequired : AlertState()
    class AgeRequirement : AlertState()
    class W2Incomplete : AlertState()
    class DepositInfoNeeded : AlertState()

    class PendingRestrictionDetails : AlertState()

    /**
     * Data class, so two instances are equal when their reason strings match.
     */
    data class AccountLocked(val reason: String) : AlertState()
}
