/*
 * Turns main-screen UI events and app-wide streams into MainActivityResult values for an MVI view.
 * eventToResult maps each user event to one result and sometimes starts a claim, drop, waitlist or
 * announcement-dismiss call. The init block subscribes to coordinator, service, connectivity,
 * announcement, consent and account streams and sends their results through pushResult. The
 * mutable shiftId is the shared state. Detail requests, ShowDetail events and shift changes write
 * it, and claim, drop and waitlist calls read it as their target. The hide and attempt filters
 * also compare against it, so signals for other shifts are ignored.
 */
package co.sytario.work.app.views.main

import co.sytario.work.app.BuildConfig
import co.sytario.work.app.extensions.getDateFromString
import co.sytario.work.app.services.Network
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.account.AccountInfoResult
import co.sytario.work.app.services.announcements.api.Announcement
import co.sytario.work.app.services.announcements.api.AnnouncementResult
import co.sytario.work.app.services.announcements.aws.AwsAnnouncement
import co.sytario.work.app.services.announcements.aws.InAppMessagesResult
import co.sytario.work.app.services.announcements.toApiAnnouncements
import co.sytario.work.app.services.coordinators.ConnectivityCoordinator
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.shiftdetail.ShiftDetailService
import co.sytario.work.app.services.startup.EQUAL
import co.sytario.work.app.services.startup.Version
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailCoordinator
import co.sytario.work.app.views.main.models.MainActivityEvent
import co.sytario.work.app.views.main.models.MainActivityResult
import co.sytario.work.app.views.main.models.TabNavigationState
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date

class MainActivityInteractor(events: Observable<MainActivityEvent>) :
    MVIInteractor<MainActivityEvent, MainActivityResult>(events) {

    private val shiftDetailService = ShiftDetailService(Network.retrofit)
    /**
     * Starts empty and is overwritten by each ShowDetail event, show-detail request,
     * history-detail request and shift change. The latest write wins, so it tracks only one shift
     * at a time.
     */
    private var shiftId: String = ""

    /**
     * Each event yields exactly one result. Service calls made here return nothing used by this
     * method; their outcomes come back through the shiftDetailService result streams subscribed in
     * init.
     */
    override fun eventToResult(event: MainActivityEvent): MainActivityResult {
        return when(event) {
            is MainActivityEvent.ChangedTab -> MainActivityResult.ChangedTab()
            is MainActivityEvent.ShowDetail -> {
                // Stored so later ConfirmClaim, ConfirmDropTap and JoinWaitlist events act on this
                // shift.
                shiftId = event.shiftId
                MainActivityResult.ShowShiftDetail(event.shiftId)
            }
            is MainActivityEvent.ShowedShiftDetail -> MainActivityResult.ShowedShiftDetail()
            is MainActivityEvent.ShowedShiftHistory -> MainActivityResult.ShowedShiftHistory()
            is MainActivityEvent.ShowedShiftHistoryDetail -> MainActivityResult.ShowedShiftHistoryDetail()
            is MainActivityEvent.ConfirmClaim -> {
                // The target is the stored shiftId, not an id carried by the event; the event
                // supplies only the minutes offset.
                shiftDetailService.claimShift(shiftId, event.minutesOffset)
                MainActivityResult.ClaimConfirmAttempted()
            }
            is MainActivityEvent.CancelClaim -> MainActivityResult.ShiftClaimCanceled()
            is MainActivityEvent.DropReasonSubmitTap -> MainActivityResult.ReasonSubmitted(event.reason)
            is MainActivityEvent.ConfirmDropTap -> {
                // Like the claim, the drop goes to the stored shiftId, with only the reason taken
                // from the event.
                shiftDetailService.dropShift(shiftId, event.reason)
                MainActivityResult.DropConfirmAttempted()
            }
            is MainActivityEvent.CancelDrop -> MainActivityResult.ShiftDropCanceled()
            is MainActivityEvent.JoinWaitlist -> {
                shiftDetailService.joinWaitlist(shiftId)
                MainActivityResult.JoinWaitlistAttempted()
            }
            is MainActivityEvent.CancelJoinWaitlist -> MainActivityResult.JoinWaitlistCanceled()
            is MainActivityEvent.BackPressed -> MainActivityResult.BackPressed()
            is MainActivityEvent.BrandTrainingChecked ->
                MainActivityResult.BrandTrainingChecked(event.isChecked)
            is MainActivityEvent.Navigated -> MainActivityResult.Navigated()
            is MainActivityEvent.ShowedAnnouncements ->
                MainActivityResult.ShowedAnnouncements(event.announcements)
            is MainActivityEvent.DismissAnnouncement -> {
                // The dismissal is recorded in both announcement services, since announcements
                // reach this screen from two separate sources below.
                Services.apiAnnouncementService.markAnnouncementShown(event.id)
                Services.announcementService.announcementSeen(event.id)
                MainActivityResult.DismissedAnnouncement()
            }
        }
    }

    init {
        // Tab index changes are mapped to ChangeTab results by ActiveTabTransformer, then
        // delivered on the main thread.
        MainPagerActivityCoordinator.activeTabChanges()
            .compose(ActiveTabTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        MainPagerActivityCoordinator.showShiftDetailRequests()
            .map {
                // Setting shiftId here lets the hide filters and the ShiftDetailCoordinator
                // attempt filters below match this shift.
                shiftId = it
                MainActivityResult.ShowShiftDetail(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        MainPagerActivityCoordinator.showShiftHistoryRequests()
            .map { MainActivityResult.ShowShiftHistory() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        MainPagerActivityCoordinator.showShiftHistoryDetailRequests()
            .map {
                // History detail shares the same shiftId slot as the regular detail, so opening
                // one replaces the other's id.
                shiftId = it
                MainActivityResult.ShowShiftHistoryDetail(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        MainPagerActivityCoordinator.hideShiftDetailRequests()
            .filter {
                // Hides only when the request names the tracked shift. For example, after shift B
                // is shown, a hide request for shift A is dropped.
                it == shiftId
            }
            .map { MainActivityResult.HideShiftDetail() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        MainPagerActivityCoordinator.hideShiftHistoryDetailRequests()
            .filter {
                it == shiftId
            }
            .map { MainActivityResult.HideShiftHistoryDetail() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        MainPagerActivityCoordinator.hideShiftHistoryRequests()
            .map { MainActivityResult.HideShiftHistory() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // Drop attempts for any shift other than the tracked one produce no result.
        ShiftDetailCoordinator.shiftDropAttempts()
            .filter { it == shiftId }
            .map { MainActivityResult.ShiftDropAttempt() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        ShiftDetailCoordinator.shiftClaimAttempts()
            .filter { it.id == shiftId }
            .map { MainActivityResult.ShiftClaimAttempt(it.flexStartDetails) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // This chain has no observeOn, so pushResult runs on whatever thread the coordinator emits
        // on. The shiftChanges chain below behaves the same way.
        ShiftDetailCoordinator.userClaimedAlreadyClaimedShiftAttempts()
            .filter { it == shiftId }
            .map { MainActivityResult.UserClaimedAlreadyClaimedShiftAttempt() }
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        ShiftDetailCoordinator.shiftChanges()
            .map { MainActivityResult.ShiftDetailResult(it) }
            .subscribe {
                // A shift change retargets later actions. If a detail showed shift A and a change
                // for shift B arrives, the next claim, drop or waitlist call targets B.
                shiftId = it.shift.id
                pushResult(it)
            }
            .disposeWith(disposables)

        // Outcomes of the calls made in eventToResult are forwarded to ShiftDetailCoordinator
        // rather than pushed as results here.
        shiftDetailService.shiftClaimResults()
            .subscribe(ShiftDetailCoordinator::pushClaimResult)
            .disposeWith(disposables)

        shiftDetailService.shiftWaitlistJoinResults()
            .subscribe(ShiftDetailCoordinator::pushWaitlistResult)
            .disposeWith(disposables)

        shiftDetailService.shiftDropResults()
            .subscribe(ShiftDetailCoordinator::pushDropResult)
            .disposeWith(disposables)

        ConnectivityCoordinator.connectivityStream()
            .map { MainActivityResult.ConnectivityChange(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // In-app messages are filtered to those not yet seen, not expired and matching the app
        // version. They are then converted to the API announcement type, so both sources produce
        // the same AnnouncementRequest result.
        Services.announcementService.announcements()
            .map {
                // A non-success result becomes an empty list, which the isNotEmpty filter drops,
                // so failures push nothing.
                if (it is InAppMessagesResult.Success) {
                    val seenAnnouncements =
                        Services.announcementService.getSeenAnnouncements()
                    it.announcementList.announcements
                        .filter { it.id !in seenAnnouncements }
                        .filter {
                            // Keeps the message only if validUntil parses to a moment after now. A
                            // missing date keeps it, and a parse failure drops it.
                            it.validUntil?.let {
                                try {
                                    val validUntil = it.getDateFromString()
                                    Date().compareTo(validUntil) < 0
                                } catch(e: Exception) {
                                    false
                                }
                            } ?: true
                        }
                        .filter {
                            // A null androidVersion keeps the announcement. Otherwise the version
                            // must compare EQUAL to the app's version name (before any "-").
                            // For example, a value of 1.4.2 or 1.5.0 drops it on 1.4.3.
                            it.androidVersion?.let {
                                Version(BuildConfig.VERSION_NAME.split("-").first())
                                    .compareTo(Version(it)) == EQUAL
                            } ?: true
                        }
                } else { listOf<AwsAnnouncement>() }
            }
            .filter { it.isNotEmpty() }
            .map { MainActivityResult.AnnouncementRequest(it.toApiAnnouncements()) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // API announcements are not filtered for seen state, expiry or version; only empty lists
        // and failures are dropped.
        Services.apiAnnouncementService.announcements()
            .map {
                if (it is AnnouncementResult.Success) {
                    it.announcements
                } else listOf<Announcement>()
            }
            .filter { it.isNotEmpty() }
            .map { MainActivityResult.AnnouncementRequest(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // Only a non-empty required collection triggers ShowPactSafe.
        Services.pactSafeService.pactSafeRequiredCollectionStream()
            .filter { it.isNotEmpty() }
            .map { MainActivityResult.ShowPactSafe(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // Both fetches start after the announcement subscriptions above are in place.
        Services.announcementService.getAnnouncements()
        Services.apiAnnouncementService.getAnnouncements()

        // The check uses != true, so an onboardingComplete that is false or null both qualify.
        // take(1) makes ShowOnboarding fire at most once per interactor, on the first qualifying
        // success.
        Services.accountService.accountInfoResults()
            .filter { result ->
                result is AccountInfoResult.Success &&
                    result.accountResponse.content.profile.onboardingComplete != true
            }
            .take(1)
            .map { MainActivityResult.ShowOnboarding() }
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // Called after every subscription above is set up and before the account fetch starts.
        connect()

        Services.accountService.getAccountInfo()
    }

    /**
     * Maps a tab index to a ChangeTab result. An index matching none of the three tab constants
     * falls back to DashboardTab, so an unexpected value shows the dashboard.
     */
    private class ActiveTabTransformer : ObservableTransformer<Int, MainActivityResult> {

        override fun apply(upstream: Observable<Int>): ObservableSource<MainActivityResult> {
            return upstream
                .map {
                    when(it) {
                        DASHBOARD_TAB -> MainActivityResult.ChangeTab(TabNavigationState.DashboardTab())
                        CLAIM_SHIFTS_TAB -> MainActivityResult.ChangeTab(TabNavigationState.ClaimShiftsTab())
                        ACCOUNT_TAB -> MainActivityResult.ChangeTab(TabNavigationState.AccountTab())
                        else -> MainActivityResult.ChangeTab(TabNavigationState.DashboardTab())
                    }
                }
        }

    }
}
