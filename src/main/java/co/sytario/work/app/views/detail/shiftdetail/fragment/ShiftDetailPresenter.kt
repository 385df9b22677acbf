/*
 * Turns shift detail results into screen state for an MVI view model. The framework passes each
 * result from ShiftDetailInteractor, along with the last state, to resultToState, which returns
 * the next ShiftDetailState. Most results replace one field through copy. A loaded shift instead
 * sets the alert, the bottom bar actions and whether manager info shows, based on its restriction
 * and the account lock. evaluateBottomBarState picks the drop options after a claim succeeds or a
 * drop fails. Claim, drop and waitlist actions move claimState through attempting, succeeded and
 * failed values, and a later reload clears only the failed ones.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.Services
import co.sytario.work.app.views.detail.shiftdetail.Restriction
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.AlertState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.BottomBarState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ClaimState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.NavigationState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.RestrictionState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailResult
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.logEvent

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

/**
 * The type parameters fix the pipeline: ShiftDetailEvent values go into the interactor,
 * ShiftDetailResult values come out, and the reducer folds them into ShiftDetailState.
 */
class ShiftDetailPresenter : MVIViewModel<ShiftDetailEvent, ShiftDetailResult, ShiftDetailState>() {
    /**
     * Builds the interactor from the event stream and the shared coordinators in Services. It also
     * logs the events before the interactor receives them.
     */
    override fun provideInteractor(events: Observable<ShiftDetailEvent>): MVIInteractor<ShiftDetailEvent, ShiftDetailResult> {
        // Adds a separate subscription that only passes each event to logEvent. The interactor
        // below gets the same events Observable without this doOnNext.
        events.doOnNext { logEvent(it) }.subscribe()
        return ShiftDetailInteractor(events, Services.globalCoordinator, Services.authenticationCoordinator)
    }

    /**
     * Runs once per presenter instance, so the view is recorded at construction and not each time
     * state changes.
     */
    init {
        // The ?. call skips logging entirely while Services.eventHandler is null.
        Services.eventHandler?.logObfuscatedEvent("Shift_View")
    }

    /**
     * Reducer. Every branch builds the new state from previousState with copy, so fields a result
     * does not name carry over unchanged. For example, ShowDirections changes only
     * navigationState, and Navigated resets it to None.
     */
    override fun resultToState(previousState: ShiftDetailState, result: ShiftDetailResult): ShiftDetailState {
        return when (result) {
            is ShiftDetailResult.AccountRestricted -> previousState.copy(restrictionState = RestrictionState.AccountRestricted(result.endDate, result.reason))
            is ShiftDetailResult.AccountUnrestricted -> previousState.copy(restrictionState = RestrictionState.None())
            is ShiftDetailResult.Navigated -> previousState.copy(navigationState = NavigationState.None())
            is ShiftDetailResult.CallLocation -> previousState.copy(navigationState = NavigationState.CallLocation())
            is ShiftDetailResult.CallManager -> previousState.copy(navigationState = NavigationState.CallManager())
            is ShiftDetailResult.ShowBrandTraining -> previousState.copy(navigationState = NavigationState.BrandTraining())
            is ShiftDetailResult.ShowDirections -> previousState.copy(navigationState = NavigationState.ViewDirections())
            is ShiftDetailResult.ChangeFlexStartTime -> {
                // Loading and Error carry no shift to edit, so a flex start change that arrives
                // then is dropped and the state stays the same.
                if (previousState.shiftState is ShiftState.Loading || previousState.shiftState is ShiftState.Error) {
                    previousState
                } else {
                    // Shift, NewShift and UpdateShift each hold a shift. Any other ShiftState type
                    // that gets past the check above throws instead of returning a state.
                    val shift = when (previousState.shiftState) {
                        is ShiftState.Shift -> previousState.shiftState.shift
                        is ShiftState.NewShift -> previousState.shiftState.shift
                        is ShiftState.UpdateShift -> previousState.shiftState.shift
                        else -> {
                            throw Exception("Unsupported Shift State type!")
                        }
                    }
     
                    // apply changes the shift object in place. That is the same instance
                    // previousState still refers to, so the old state sees the new start time and
                    // earnings too.
                    shift.apply {
                        // The !! throws a NullPointerException if flexStartDetails has no date.
                        startTime = result.flexStartDetails.date!!
                        estimatedEarnings = result.flexStartDetails.estimatedPay
                    }
                    // Wrapping the edited shift in UpdateShift sets it apart from a freshly loaded
                    // NewShift. The chosen minute offset is stored next to it for the view.
                    return previousState.copy(
                        shiftState = ShiftState.UpdateShift(shift),
                        selectedMinutedOffSet = result.flexStartDetails.minuteOffSet
                    )
                }
            }
            is ShiftDetailResult.ShowLogin -> previousState.copy(navigationState = NavigationState.Login())
            is ShiftDetailResult.ConnectivityChange -> previousState.copy(connectivityAlertVisible = !result.isActive)
            is ShiftDetailResult.ShowWebsite -> previousState.copy(navigationState = NavigationState.ViewWebsite())
            is ShiftDetailResult.ShowUploadDocument -> previousState.copy(navigationState = NavigationState.UploadDocument())
            is ShiftDetailResult.ShiftClaimAttempted -> previousState.copy(claimState = ClaimState.AttemptingToClaim())
            is ShiftDetailResult.ShiftClaimSuccess -> previousState.copy(
                bottomBarState = evaluateBottomBarState(
                    previousState.shiftState
                ),
                shiftState = if (result.shift != null) ShiftState.NewShift(result.shift) else previousState.shiftState,
                alertState = AlertState.ShiftClaimed(),
                claimState = ClaimState.ClaimSucceeded(),
                showManagerInfo = true
            )
            is ShiftDetailResult.ShiftClaimFailure -> previousState.copy(
                bottomBarState = when (result.errorType) {
                    // A SHIFT_CLAIMED error turns the bar into a waitlist offer. Every other error
                    // offers the claim again.
                    ErrorType.SHIFT_CLAIMED -> BottomBarState.JoinWaitlist()
                    else -> BottomBarState.ClaimShift()
                },
                alertState = when (result.errorType) {
                    // Only these two error types change the alert. Any other error keeps the alert
                    // that was already shown.
                    ErrorType.SHIFT_CLAIMED -> AlertState.AlreadyClaimed()
                    // SHIFT_DROPPED is shown as the too-many-drops alert, the same alert a loaded
                    // shift with the SHIFT_DROPPED restriction gets.
                    ErrorType.SHIFT_DROPPED -> AlertState.TooManyDrops()
                    else -> previousState.alertState
                },
                claimState = ClaimState.ClaimFailed(result.errorType)
            )
            is ShiftDetailResult.ShiftDropAttempted -> previousState.copy(
                claimState = ClaimState.AttemptingToDrop()
            )
            is ShiftDetailResult.ShiftDropSuccess -> previousState.copy(
                bottomBarState = BottomBarState.None(),
                alertState = AlertState.ShiftDropped(),
                claimState = ClaimState.DropSucceeded(),
                showManagerInfo = false
            )
            is ShiftDetailResult.ShiftDropFailed -> previousState.copy(
                bottomBarState = evaluateBottomBarState(
                    previousState.shiftState
                ),
                claimState = ClaimState.DropFailed()
            )
            is ShiftDetailResult.ShiftWaitlistJoinAttempted -> previousState.copy(
                bottomBarState = BottomBarState.None(),
                claimState = ClaimState.AttemptingToJoinWaitlist()
            )
            is ShiftDetailResult.ShiftWaitlistJoinSuccess -> previousState.copy(
                bottomBarState = BottomBarState.None(),
                alertState = AlertState.ShiftWaitlistJoined(),
                claimState = ClaimState.JoinWaitlistSucceeded()
            )
            is ShiftDetailResult.ShiftWaitlistJoinFailure -> previousState.copy(
                bottomBarState = BottomBarState.JoinWaitlist(),
                claimState = ClaimState.JoinWaitlistFailed(result.errorType)
            )
            is ShiftDetailResult.ShiftLoaded -> {
                // These defaults stand until the restriction branch below overrides them. The
                // account lock check further down can override them again.
                var bottomBarState: BottomBarState = BottomBarState.None()
                var alertState: AlertState = AlertState.None()
                // canDrop becomes showManagerInfo at the end. Only the SHIFT_SELF_CLAIMED branch
                // sets it to true.
                var canDrop = false
    
                // Each restriction picks the alert shown and the actions offered in the bottom bar
                bottomBarState =
                    when (result.shift.restriction) {
                        // The only restricted case that still offers an action: the bar asks for a
                        // document upload instead of offering a claim.
                        Restriction.CERTIFICATION_REQUIRED -> {
                            alertState = AlertState.CertificationRequired()
                            canDrop = false
                            BottomBarState.UploadDocument()
                        }
                        Restriction.FIRST_SHIFT_REQUIRED -> {
                            alertState = AlertState.FirstShiftRequired()
                            BottomBarState.None()
                        }
                        Restriction.SHIFT_CANCELLED -> {
                            alertState = AlertState.ShiftCanceled()
                            BottomBarState.None()
                        }
                        Restriction.SHIFT_CLAIMED -> {
                            alertState = AlertState.AlreadyClaimed()
    
                            // The waitlist is offered only to a user not already on it. A user
                            // already on the waitlist gets no bar actions.
                            if (!result.shift.userIsOnWaitlist)
                                BottomBarState.JoinWaitlist()
                            else BottomBarState.None()
                        }
                        // The user holds this shift, so dropping is offered and manager info is
                        // shown.
                        Restriction.SHIFT_SELF_CLAIMED -> {
                            canDrop = true
                            alertState = AlertState.SelfClaimed()
    
                            // A non-empty trainingUrl means the shift has training. For example,
                            // trainingUrl set and allTestsPassed false gives
                            // DropAndCompleteTraining, allTestsPassed true gives
                            // DropAndReviewTraining, and an empty URL gives a plain Drop.
                            if (result.shift.trainingUrl.isNotEmpty()) {
                                if (result.shift.allTestsPassed)
                                    BottomBarState.DropAndReviewTraining()
                                else BottomBarState.DropAndCompleteTraining()
                            } else {
                                BottomBarState.Drop()
                            }
                        }
                        Restriction.SCHEDULE_CONFLICT -> {
                            alertState = AlertState.ShiftConflict()
                            BottomBarState.None()
                        }
                        Restriction.NEGATIVE_RATING -> {
                            alertState = AlertState.Unavailable()
                            BottomBarState.None()
                        }
                        Restriction.AGE_REQUIREMENT -> {
                            alertState = AlertState.AgeRequirement()
                            BottomBarState.None()
    
                        }
                        Restriction.ACCOUNT_INCORRECT_TIER -> {
                            alertState = AlertState.Unavailable()
                            BottomBarState.None()
                        }
                        Restriction.SHIFT_DROPPED -> {
                            alertState = AlertState.TooManyDrops()
                            BottomBarState.None()
    
                        }
                        Restriction.SHIFT_STARTED -> {
                            alertState = AlertState.ShiftStarted()
                            BottomBarState.None()
                        }
                        Restriction.W2_INCOMPLETE -> {
                            alertState = AlertState.W2Incomplete()
                            BottomBarState.None()
    
                        }
                        Restriction.SHIFT_DROPPED_WITH_BONUS -> {
                            alertState = AlertState.ShiftDroppedWithBonus()
                            BottomBarState.None()
                        }
                        Restriction.SHIFT_OVERTIME -> {
                            alertState = AlertState.ShiftOvertime()
                            BottomBarState.None()
                        }
                        Restriction.DEPOSIT_INFO_NEEDED -> {
                            alertState = AlertState.DepositInfoNeeded()
                            BottomBarState.None()
                        }
                        Restriction.TOO_MANY_STRIKES -> {
                            alertState = AlertState.TooManyStrikes()
                            BottomBarState.None()
                        }
                        Restriction.SHIFT_TOO_SOON -> {
                            alertState = AlertState.ShiftTooSoon()
                            BottomBarState.None()
                        }
                        Restriction.MUST_COMPLETE_ONBOARDING -> {
                            alertState = AlertState.MustCompleteOnboarding()
                            BottomBarState.None()
                        }
                        Restriction.UNKNOWN -> {
                            alertState = AlertState.Unknown()
                            BottomBarState.None()
                        }
                        else -> {
                            // Catches every restriction value not listed above, including null if
                            // restriction is nullable. In this case the shift can be claimed.
                            canDrop = false
                            alertState = AlertState.PendingRestrictionDetails()
                            // Review training is offered with the claim only when the shift has
                            // training and every test is passed. Otherwise, including when
                            // training exists but is unfinished, the plain claim is shown.
                            if (result.shift.trainingUrl.isNotEmpty() && result.shift.allTestsPassed)
                                BottomBarState.ClaimAndReviewTraining()
                            else BottomBarState.ClaimShift()
                        }
                    }
    
                // A locked account overrides whatever the restriction chose: no bar actions, and
                // an alert carrying the lock reason, or an empty string when the reason is null.
                // canDrop is left as it was.
                if (result.accountStatus.locked) {
                    bottomBarState = BottomBarState.None()
                    alertState = AlertState.AccountLocked(result.accountStatus.reason ?: "")
                }
    
                // Reloading clears a failed claim, drop or waitlist result. In-progress and
                // succeeded claim states are kept.
                return previousState.copy(
                    bottomBarState = bottomBarState,
                    shiftState = ShiftState.NewShift(result.shift),
                    alertState = alertState,
                    claimState = when (previousState.claimState) {
                        is ClaimState.ClaimFailed,
                        is ClaimState.DropFailed,
                        is ClaimState.JoinWaitlistFailed -> ClaimState.None()
                        else -> previousState.claimState
                    },
                    showManagerInfo = canDrop
                )
            }
            is ShiftDetailResult.ShiftLoadError -> previousState.copy(
                shiftState = ShiftState.Error(),
                alertState = when (result.errorType) {
                    // Only a missing shift shows the unavailable alert. Every other load error
                    // clears the alert while shiftState becomes Error.
                    ErrorType.SHIFT_NOT_FOUND -> AlertState.Unavailable()
                    else -> AlertState.None()
                }
            )
            is ShiftDetailResult.ShiftLoading -> previousState.copy(shiftState = ShiftState.Loading())
        }
    }
    
    /**
     * Chooses which drop actions to offer from the shift in the state. It defaults to a plain
     * Drop, which is also the result for UpdateShift, Loading and Error. After a claim succeeds it
     * is handed the shift state from before the claim, not the shift that came with the result.
     */
    private fun evaluateBottomBarState(previousState: ShiftState): BottomBarState {
        var bottomBarState: BottomBarState = BottomBarState.Drop()
    
        // Shift and NewShift use the same training rule. For example, a NewShift with trainingUrl
        // set and allTestsPassed false gives DropAndCompleteTraining.
        if (previousState is ShiftState.Shift)
            bottomBarState =
                when (previousState.shift.trainingUrl.isNotEmpty()) {
                    true -> if (previousState.shift.allTestsPassed) BottomBarState.DropAndReviewTraining() else BottomBarState.DropAndCompleteTraining()
                    // No training URL keeps the default plain Drop.
                    false -> bottomBarState
                }
        else if (previousState is ShiftState.NewShift)
            bottomBarState =
                when (previousState.shift.trainingUrl.isNotEmpty()) {
                    true -> if (previousState.shift.allTestsPassed) BottomBarState.DropAndReviewTraining() else BottomBarState.DropAndCompleteTraining()
                    false -> bottomBarState
                }
    
        return bottomBarState
    }
}
