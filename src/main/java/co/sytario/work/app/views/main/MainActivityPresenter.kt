/*
 * Turns MainActivityEvent streams into MainActivityState for MainActivity. Incoming events are
 * first rewritten, so a back press becomes an announcement dismissal while announcements are
 * shown. They are then logged and handed to MainActivityInteractor, whose results resultToState
 * folds into state. Many results pair with acknowledgement events from the activity, moving a
 * request state such as ShowShiftDetail, ShowAnnouncements or a tab or navigation target to a
 * settled one, so the activity acts on it once. Dialog state drives the claim, drop and waitlist
 * flows, and getDismissedState trims the announcement stack one entry at a time.
 */
package co.sytario.work.app.views.main

import co.sytario.work.app.extensions.isWithinHoursOf
import co.sytario.work.app.services.Services
import co.sytario.work.app.views.main.models.AnnouncementState
import co.sytario.work.app.views.main.models.BrandTrainingCheckState
import co.sytario.work.app.views.main.models.DialogState
import co.sytario.work.app.views.main.models.FragmentVisibilityState
import co.sytario.work.app.views.main.models.MainActivityEvent
import co.sytario.work.app.views.main.models.MainActivityResult
import co.sytario.work.app.views.main.models.MainActivityState
import co.sytario.work.app.views.main.models.NavigationState
import co.sytario.work.app.views.main.models.TabNavigationState
import co.sytario.work.app.views.main.models.logEvent

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

import java.util.Date

class MainActivityPresenter : MVIViewModel<MainActivityEvent, MainActivityResult, MainActivityState>() {
    /**
     * Wraps the raw events before the interactor sees them; the logging subscription and the
     * interactor both consume mappedEvents.
     */
    override fun provideInteractor(events: Observable<MainActivityEvent>): MVIInteractor<MainActivityEvent, MainActivityResult> {
        val mappedEvents = events.map {
            var mappedEvent = it
            // A back press while announcements are shown dismisses the topmost announcement
            if (it is MainActivityEvent.BackPressed) {
                // Reads the latest state held by the view model. A back press becomes a dismissal
                // only in the Shown state, where the last announcement in the set, the top view,
                // is the one dismissed.
                val announcementState = this.states().value?.announcementState as? AnnouncementState.Shown
                if (announcementState != null) {
                    mappedEvent = MainActivityEvent.DismissAnnouncement(announcementState.announcements.last().id)
                }
            }
            mappedEvent
        }

        // Separate subscription that passes each mapped event to logEvent.
        mappedEvents.doOnNext { logEvent(it) }.subscribe()

        return MainActivityInteractor(mappedEvents)
    }

    /**
     * Most results yield a copy of the previous state with one part changed, so parts that are not
     * named stay as they were.
     */
    override fun resultToState(previousState: MainActivityState, result: MainActivityResult): MainActivityState {
        // The connectivity alert is visible whenever the reported connection is not active.
        return when (result) {
            is MainActivityResult.ConnectivityChange -> previousState.copy(connectivityAlertVisible = !result.isActive)
            is MainActivityResult.ClaimConfirmAttempted -> previousState.copy(dialogState = DialogState.None())
            is MainActivityResult.BackPressed ->
                when {
                    // The order matters: an open dialog closes first, then a shown fragment. Only
                    // with neither open is goBack set for the activity to handle.
                    previousState.dialogState !is DialogState.None -> {
                        previousState.copy(dialogState = DialogState.None())
                    }
                    // With no dialog and no overlay, goBack makes the activity finish.
                    previousState.fragmentVisibilityState is FragmentVisibilityState.Hidden -> {
                        previousState.copy(goBack = true)
                    }
                    // Back from shift detail returns to Hidden, which removes the overlay on the
                    // next render.
                    previousState.fragmentVisibilityState is FragmentVisibilityState.ShiftDetailShown -> {
                        Services.eventHandler?.logObfuscatedEvent(
                            "Shift_Back_Tap"
                        )
                        previousState.copy(fragmentVisibilityState = FragmentVisibilityState.Hidden())
                    }
                    // Back from history detail reopens the history list as a new request, because
                    // ShowShiftHistory makes the activity replace the overlay again. Any other
                    // fragment state, such as the history list itself, is hidden.
                    previousState.fragmentVisibilityState is FragmentVisibilityState.ShiftHistoryDetailShown ->
                        previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShowShiftHistory())
                    else -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.Hidden())
                }
            is MainActivityResult.DropConfirmAttempted -> previousState.copy(dialogState = DialogState.None())
            is MainActivityResult.JoinWaitlistCanceled -> previousState.copy(dialogState = DialogState.None())
            is MainActivityResult.JoinWaitlistAttempted -> previousState.copy(dialogState = DialogState.None())
            is MainActivityResult.ShiftDropAttempt -> {
                // The drop view shows the time warning when a shift is loaded and starts within 48
                // hours of now, as measured by isWithinHoursOf; with no shift it never warns.
                if (previousState.shift != null && previousState.shift.startTime.isWithinHoursOf(Date(), 48)) {
                    previousState.copy(dialogState = DialogState.DropShiftView(true))
                } else {
                    previousState.copy(dialogState = DialogState.DropShiftView(false))
                }
            }
            is MainActivityResult.ShiftDropCanceled -> previousState.copy(dialogState = DialogState.None())
            is MainActivityResult.BrandTrainingChecked -> {
                // Flex details are carried over from the open claim dialog so that the minute
                // offset and adjusted start survive the checkbox toggle.
                val flexDetails = if (previousState.dialogState is DialogState.ClaimConfirmDialog) {
                    previousState.dialogState.flexStartDetails
                } else {
                    null
                }
                when {
                    result.isChecked -> previousState.copy(dialogState = DialogState.ClaimConfirmDialog(BrandTrainingCheckState.Checked(), flexDetails))
                    !result.isChecked -> previousState.copy(dialogState = DialogState.ClaimConfirmDialog(BrandTrainingCheckState.Unchecked(), flexDetails))
                    else -> previousState
                }
            }
            is MainActivityResult.UserClaimedAlreadyClaimedShiftAttempt -> {
                // With a shift loaded, an already-claimed attempt offers the waitlist. Otherwise
                // it becomes a claim dialog with a hidden checkbox, which the activity does not
                // show because it needs a shift.
                when {
                    previousState.shift != null -> {
                        previousState.copy(dialogState = DialogState.WaitlistDialog())
                    }
                    else -> {
                        val flexDetails = if (previousState.dialogState is DialogState.ClaimConfirmDialog) {
                            previousState.dialogState.flexStartDetails
                        } else {
                            null
                        }
                        previousState.copy(dialogState = DialogState.ClaimConfirmDialog(BrandTrainingCheckState.Hidden(), flexDetails))
                    }
                }
            }
            is MainActivityResult.ShiftClaimAttempt -> {
                // Passed tests give Hidden, with the action enabled, and unpassed tests give
                // Unchecked, so the user must tick the box first. With no shift the state is
                // Hidden, and the activity shows nothing.
                when {
                    previousState.shift != null && previousState.shift.allTestsPassed -> {
                        previousState.copy(dialogState = DialogState.ClaimConfirmDialog(BrandTrainingCheckState.Hidden(), result.flexStartDetails))
                    }
                    previousState.shift != null && !previousState.shift.allTestsPassed -> {
                        previousState.copy(dialogState = DialogState.ClaimConfirmDialog(BrandTrainingCheckState.Unchecked(), result.flexStartDetails))
                    }
                    else -> {
                        previousState.copy(dialogState = DialogState.ClaimConfirmDialog(BrandTrainingCheckState.Hidden(), result.flexStartDetails))
                    }
                }
            }
            is MainActivityResult.ShiftClaimCanceled -> previousState.copy(dialogState = DialogState.None())
            is MainActivityResult.ReasonSubmitted -> previousState.copy(dialogState = DialogState.DropConfirmDialog(result.reason))
            is MainActivityResult.ShowPactSafe -> previousState.copy(navigationState = NavigationState.ShowPactSafe(result.requiredDocuments))
            is MainActivityResult.ShowOnboarding -> previousState.copy(navigationState = NavigationState.ShowOnboarding())
            is MainActivityResult.ShowShiftDetail -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShowShiftDetail(result.shiftId))
            is MainActivityResult.ShowShiftHistory -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShowShiftHistory())
            is MainActivityResult.AnnouncementRequest -> {
                // Merges newly requested announcements into those already known, with set
                // semantics dropping duplicates. The result is ShowAnnouncements, so the activity
                // builds views for the new entries.
                val announcements = when (previousState.announcementState) {
                    is AnnouncementState.Shown -> {
                        previousState.announcementState.announcements.toMutableSet()
                    }
                    is AnnouncementState.ShowAnnouncements -> {
                        previousState.announcementState.announcements.toMutableSet()
                    }
                    else -> mutableSetOf()
                }
                announcements.addAll(result.announcements)
                return previousState.copy(announcementState = AnnouncementState.ShowAnnouncements(announcements))
            }
            is MainActivityResult.DismissedAnnouncement -> getDismissedState(previousState)
            is MainActivityResult.ShowShiftHistoryDetail -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShowShiftHistoryDetail(result.shiftId))
            is MainActivityResult.ShowedShiftDetail -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShiftDetailShown())
            is MainActivityResult.ShowedShiftHistoryDetail -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShiftHistoryDetailShown())
            is MainActivityResult.ShowedShiftHistory -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShiftHistoryShown())
            is MainActivityResult.ShowedAnnouncements -> previousState.copy(announcementState = AnnouncementState.Shown(result.announcements))
            is MainActivityResult.ChangeTab -> previousState.copy(tabNavigationState = result.activeTab)
            is MainActivityResult.HideShiftDetail -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.Hidden())
            is MainActivityResult.HideShiftHistory -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.Hidden())
            is MainActivityResult.HideShiftHistoryDetail -> previousState.copy(fragmentVisibilityState = FragmentVisibilityState.ShowShiftHistory())
            is MainActivityResult.ShiftDetailResult -> previousState.copy(shift = result.shift)
            is MainActivityResult.Navigated -> previousState.copy(navigationState = NavigationState.None())
            is MainActivityResult.ChangedTab -> {
                // Acknowledges a tab change by clearing the request while keeping the index, so
                // AccountTab becomes None(2); a state that is already None stays unchanged.
                when (previousState.tabNavigationState) {
                    is TabNavigationState.DashboardTab -> previousState.copy(tabNavigationState = TabNavigationState.None(DASHBOARD_TAB))
                    is TabNavigationState.AccountTab -> previousState.copy(tabNavigationState = TabNavigationState.None(ACCOUNT_TAB))
                    is TabNavigationState.ClaimShiftsTab -> previousState.copy(tabNavigationState = TabNavigationState.None(CLAIM_SHIFTS_TAB))
                    is TabNavigationState.None -> previousState
                }
            }
        }
    }

    /**
     * Removes the top announcement from a Shown stack. With three entries it keeps two, and the
     * activity removes the view tagged 2; with one entry it switches to Hidden, which clears the
     * container. Other states, including ShowAnnouncements, are returned unchanged.
     */
    private fun getDismissedState(previousState: MainActivityState): MainActivityState {
        val announcementState = previousState.announcementState
        if (announcementState is AnnouncementState.Shown) {
            val announcementsCopy = announcementState.announcements.toMutableSet()
            if (announcementsCopy.size > 1) {
                announcementsCopy.remove(announcementsCopy.last())
                return previousState.copy(announcementState = AnnouncementState.Shown(announcementsCopy))
            } else {
                return previousState.copy(announcementState = AnnouncementState.Hidden())
            }
        }
        return previousState
    }
}
