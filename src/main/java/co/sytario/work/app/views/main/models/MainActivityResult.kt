/*
 * Defines the closed set of MVIResult subtypes for the main screen: tab changes, connectivity,
 * shift claim, drop and waitlist steps, shift detail and history screens, announcements and
 * required documents. Because the class is sealed, a when over it can be exhaustive without an
 * else branch.
 */
package co.sytario.work.app.views.main.models

import co.sytario.work.app.services.announcements.api.Announcement
import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionViewModel
import com.coreyhorn.mvpiframework.MVIResult

sealed class MainActivityResult : MVIResult() {
    data class ChangeTab(
        val activeTab: TabNavigationState
    ) : MainActivityResult()

    /**
     * Field-less subtypes are plain classes, so equality is by identity and two instances never
     * compare equal, unlike the data classes here, which compare by their fields.
     */
    class ChangedTab : MainActivityResult()

    data class ConnectivityChange(
        val isActive: Boolean
    ) : MainActivityResult()

    /**
     * flexStartDetails may be null, so consumers must handle a claim attempt without one.
     */
    data class ShiftClaimAttempt(
        val flexStartDetails: FlexStartOptionViewModel?
    ) : MainActivityResult()

    class ShiftDropAttempt : MainActivityResult()

    class UserClaimedAlreadyClaimedShiftAttempt : MainActivityResult()

    class ShiftClaimCanceled : MainActivityResult()

    class ShiftDropCanceled : MainActivityResult()

    class JoinWaitlistCanceled : MainActivityResult()

    class ClaimConfirmAttempted : MainActivityResult()

    data class BrandTrainingChecked(val isChecked: Boolean) : MainActivityResult()

    /**
     * Holds a value yet compares by identity, since it is not a data class, so two submissions of
     * the same reason are not equal.
     */
    class ReasonSubmitted(val reason: String) : MainActivityResult()

    class DropConfirmAttempted : MainActivityResult()

    class JoinWaitlistAttempted : MainActivityResult()

    class BackPressed : MainActivityResult()

    // Shift detail
    data class ShowShiftDetail(val shiftId: String) : MainActivityResult()
    /**
     * The Show forms carry a shift id where needed, while the Showed forms carry no data.
     */
    class ShowedShiftDetail : MainActivityResult()
    class ShowedShiftHistory : MainActivityResult()
    class ShowedShiftHistoryDetail : MainActivityResult()
    class ShowShiftHistory : MainActivityResult()
    data class ShowShiftHistoryDetail(val shiftId: String) : MainActivityResult()

    class ShowOnboarding : MainActivityResult()

    data class ShiftDetailResult(
        val shift: ShiftDetailViewModel
    ) : MainActivityResult()

    class HideShiftDetail : MainActivityResult()
    class HideShiftHistory : MainActivityResult()
    class HideShiftHistoryDetail : MainActivityResult()


    // Announcements
    class DismissedAnnouncement : MainActivityResult()
    data class AnnouncementRequest(val announcements: List<Announcement>) :
        MainActivityResult()

    /**
     * A Set, unlike the List in AnnouncementRequest, drops duplicates and keeps no guaranteed
     * order.
     */
    data class ShowedAnnouncements(val announcements: Set<Announcement>) : MainActivityResult()

    /**
     * Typed as ArrayList, so callers holding another List must copy into one.
     */
    data class ShowPactSafe(val requiredDocuments: ArrayList<PactSafeGetCollectionItem>) :
        MainActivityResult()

    class Navigated : MainActivityResult()
}
