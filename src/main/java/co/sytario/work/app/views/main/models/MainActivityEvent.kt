/*
 * Defines the closed set of events the main screen can emit as subclasses of MVIEvent, and
 * logEvent in MainActivityModels matches on every one of them. Events without data are plain
 * classes with no fields, and the data classes carry the value the event needs.
 */
package co.sytario.work.app.views.main.models

import co.sytario.work.app.services.announcements.api.Announcement

import com.coreyhorn.mvpiframework.MVIEvent

sealed class MainActivityEvent : MVIEvent() {

    class ChangedTab : MainActivityEvent()
    class ShowedShiftHistory : MainActivityEvent()
    class ShowedShiftHistoryDetail : MainActivityEvent()
    class ShowedShiftDetail : MainActivityEvent()
    data class BrandTrainingChecked(val isChecked: Boolean) : MainActivityEvent()
    class JoinWaitlist : MainActivityEvent()
    class CancelJoinWaitlist : MainActivityEvent()
    data class ConfirmClaim(val minutesOffset: Int) : MainActivityEvent()
    class CancelClaim : MainActivityEvent()
    class BackPressed : MainActivityEvent()
    /**
     * Both drop events carry the reason text, because submitting the reason and confirming the
     * drop are separate steps.
     */
    data class DropReasonSubmitTap(val reason: String) : MainActivityEvent()
    data class ConfirmDropTap(val reason: String) : MainActivityEvent()
    class CancelDrop : MainActivityEvent()
    data class ShowDetail(val shiftId: String) : MainActivityEvent()
    data class ShowedAnnouncements(val announcements: Set<Announcement>): MainActivityEvent()
    data class DismissAnnouncement(val id: String): MainActivityEvent()
    class Navigated : MainActivityEvent()

}
