/*
 * Turns main screen events into analytics calls on the shared event handler from Services, and
 * silently skips logging when that handler is null.
 */
package co.sytario.work.app.views.main.models

import android.os.Bundle

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.events.IEventHandler

fun logEvent(event: MainActivityEvent) {
    // Nothing is logged when no event handler is available
    val eventHandler: IEventHandler = Services.eventHandler ?: return
    eventHandler.run {
        // The when is used as an expression, so a new MainActivityEvent subclass fails to compile
        // until it gets a branch here, even an empty one.
        when (event) {
            is MainActivityEvent.ChangedTab -> {}
            is MainActivityEvent.CancelClaim -> logEvent(event, "Shift_ClaimCancel_Tap")
            is MainActivityEvent.DropReasonSubmitTap -> logObfuscatedEvent("Shift_DropRsnSubmit_Tap")
            is MainActivityEvent.CancelDrop -> {}
            is MainActivityEvent.JoinWaitlist -> logEvent(event, "Shift_JoinWaitlist_Tap")
            is MainActivityEvent.CancelJoinWaitlist -> {}
            is MainActivityEvent.ConfirmClaim -> logEvent(event, "Shift_ClaimConfirm_Tap")
            is MainActivityEvent.ConfirmDropTap -> logEvent(event, "Shift_DropConfirm_Tap")
            is MainActivityEvent.ShowedShiftDetail -> {}
            is MainActivityEvent.ShowedShiftHistoryDetail -> {}
            is MainActivityEvent.ShowedShiftHistory -> {}
            is MainActivityEvent.Navigated -> {}
            is MainActivityEvent.ShowDetail -> {}
            is MainActivityEvent.BrandTrainingChecked -> logEvent(event, "Shift_BrandTraining_Checkbox_Tap")
            is MainActivityEvent.BackPressed -> {}
            is MainActivityEvent.ShowedAnnouncements ->
                event.announcements.forEach { announcement ->
                    logEvent("Announcement_Shown", Bundle().apply {
                        // Three shown announcements give three separate calls, each bundle holding
                        // only that announcement's id.
                        putString("id", announcement.id)
                    })
                }
            is MainActivityEvent.DismissAnnouncement -> {}
        }.exhaustive
    }
}
