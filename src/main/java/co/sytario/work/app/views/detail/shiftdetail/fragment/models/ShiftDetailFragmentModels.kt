/*
 * Turns a shift-detail event into at most one analytics call. Thirteen event types are sent to the
 * shared event handler under fixed names. LoadShift, BrandTrainingComplete, Navigated and
 * RefreshData match a branch but send nothing.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

/**
 * Returns nothing and does nothing when no handler is set.
 */
fun logEvent(event: ShiftDetailEvent) {
    // The handler gets the event object and its name, e.g. ClaimShift becomes logEvent(event,
    // "Shift_Claim_Tap"). Reading .exhaustive off the when makes it an expression, so Kotlin
    // rejects the code unless every ShiftDetailEvent subclass has a branch.
    Services.eventHandler?.let { eventHandler ->
        when(event) {
            is ShiftDetailEvent.LoadShift -> Unit
            is ShiftDetailEvent.SwipeToRefresh -> eventHandler.logEvent(event, "Shift_PullRefresh")
            is ShiftDetailEvent.BrandTrainingComplete -> Unit
            is ShiftDetailEvent.CallLocation -> eventHandler.logEvent(event, "Shift_LocationPhone_Tap")
            is ShiftDetailEvent.CallManager -> eventHandler.logEvent(event, "Shift_ManagerPhone_Tap")
            is ShiftDetailEvent.ClaimShift -> eventHandler.logEvent(event, "Shift_Claim_Tap")
            is ShiftDetailEvent.DropShift -> eventHandler.logEvent(event, "Shift_Drop_Tap")
            is ShiftDetailEvent.Navigated -> Unit
            is ShiftDetailEvent.TapRetry -> eventHandler.logEvent(event, "Shift_SnackbarRetry_Tap")
            is ShiftDetailEvent.ReviewBrandTraining ->
                eventHandler.logEvent(event, "Shift_ReviewTraining_Tap")
            is ShiftDetailEvent.RefreshData -> Unit
            is ShiftDetailEvent.ViewDirections -> eventHandler.logEvent(event, "Shift_Directions_Tap")
            is ShiftDetailEvent.ViewWebsite -> eventHandler.logEvent(event, "Shift_Website_Tap")
            is ShiftDetailEvent.TakeBrandTraining ->
                eventHandler.logEvent(event, "Shift_TakeTraining_Tap")
            is ShiftDetailEvent.JoinWaitlist ->
                eventHandler.logEvent(event, "Shift_JoinWaitlist_Tap")
            is ShiftDetailEvent.ChangeFlexStartTime ->
                eventHandler.logEvent(event, "Shift_ChangeFlexStartTime_Tap")
            is ShiftDetailEvent.UploadDocument ->
                eventHandler.logEvent(event, "Shift_UploadDocument_Tap")
        }.exhaustive
    }
}
