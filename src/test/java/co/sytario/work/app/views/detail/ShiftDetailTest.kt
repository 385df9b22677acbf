/*
 * Robolectric tests for the shift detail that MainActivity shows as its child fragment, with a
 * final test that drives `ShiftDetailPresenter` directly. `open()` signs in and either starts
 * MainActivity from a ShiftAvailable notification intent or starts it plain and calls a
 * coordinator function, then waits for `loaded()`. The view helpers read from the fragment under
 * `MAIN_CHILD_FRAGMENT_TAG`, looked up fresh on each call, since a reload or a new detail replaces
 * it. Server data is edited through `backend.state` between steps, and the screen catches up
 * through pulls, a Retry or delivered sign-in results. `confirm` taps dialog buttons,
 * `nextStarted` takes started intents off the queue and `snackbars` searches the window.
 */
package co.sytario.work.app.views.detail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.extensions.getTimeString
import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.account.NetworkType
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.notifications.NotificationType
import co.sytario.work.app.services.shiftdetail.AccountStatus
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.detail.shiftdetail.FlexStartOption
import co.sytario.work.app.views.detail.shiftdetail.Restriction
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.ShiftDetailPresenter
import co.sytario.work.app.views.detail.shiftdetail.toFlexStartOptionsViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailResult
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailState
import co.sytario.work.app.views.main.MAIN_CHILD_FRAGMENT_TAG
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.main.MainActivityPresenter
import co.sytario.work.app.views.main.models.FragmentVisibilityState
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.views.webview.WebViewActivity
import co.sytario.work.app.waitUntil
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer
import java.io.File
import java.text.NumberFormat
import java.util.Date

/**
 * The shift detail MainActivity shows over its tabs, against the stand-in's sample data: Alex (w1)
 * can claim pub-01, pub-02 and pub-flex (three start options), Sam holds pub-taken, Alex holds
 * mine-01 and worked past-01 (paid).
 */
@RunWith(RobolectricTestRunner::class)
class ShiftDetailTest {

    /**
     * The rule wraps each test with its own backend, so changes to claims, waitlists and drops do
     * not leak between tests.
     */
    @get:Rule
    val backend = Backend()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable because the presenter test never builds an activity, and `closeMain` must then do
     * nothing.
     */
    private var main: ActivityController<MainActivity>? = null
    private val activity get() = main!!.get()
    /**
     * Null while no child fragment is attached or while it has no view.
     */
    private val detail get() = activity.supportFragmentManager.findFragmentByTag(MAIN_CHILD_FRAGMENT_TAG)?.view

    @After
    fun closeMain() {
        main?.pause()?.stop()?.destroy()
    }

    /**
     * `detail!!` throws if no detail is showing; callers wait on `loaded()` first.
     */
    private fun <T : View> view(id: Int): T = detail!!.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * `isShown` needs the view and every ancestor to be visible and attached, so a child of a
     * hidden bar counts as not shown.
     */
    private fun shown(id: Int) = view<View>(id).isShown
    private fun tap(id: Int) = view<View>(id).performClick()
    /**
     * Gives null when the alert view is hidden, which lets tests assert that no alert is showing.
     */
    private fun alert() = view<View>(R.id.alertView).takeIf { it.isShown }?.findViewById<TextView>(R.id.alertText)?.text?.toString()
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Uses the default locale's currency format, for example 96.0 becomes "$96.00" in a US locale.
     */
    private fun money(amount: Double) = NumberFormat.getCurrencyInstance().format(amount)

    /** The detail MainActivity has marked shown is loaded (renders queued before that may replace a first one). */
    private fun loaded() = ViewModelProviders.of(activity).get(MainActivityPresenter::class.java).states().value?.fragmentVisibilityState
        .let { it is FragmentVisibilityState.ShiftDetailShown || it is FragmentVisibilityState.ShiftHistoryDetailShown } &&
        detail?.let { it.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE && it.findViewById<TextView>(R.id.shiftTitle).text.isNotEmpty() } == true

    /** Signs Alex in and opens [shiftId] as its push does, or as a list row does with [show]. */
    private fun open(shiftId: String, show: ((String) -> Unit)? = null) {
        // The sign-in must exist before `setup()`, because the first load starts during creation.
        backend.signIn()
        // With no `show` function, the activity starts from the notification intent that carries
        // the shift id; otherwise it starts with no intent and `show` opens the shift afterwards.
        main = Robolectric.buildActivity(MainActivity::class.java, if (show != null) null else
            MainActivity.get(app, sourceChannel = NotificationType.ShiftAvailable.toString(), shiftId = shiftId)).setup()
        show?.invoke(shiftId)
        waitUntil { loaded() }
    }

    /** Taps the action of MainActivity's dialog once it offers [action]. */
    private fun confirm(action: Int) {
        // The dialog is part of the activity's layout, not the detail fragment's.
        val dialog = activity.findViewById<View>(R.id.dialog)
        val buttons = dialog.findViewById<LinearLayout>(R.id.buttons)
        // The action is always read from the last button in the row.
        fun button() = buttons.getChildAt(buttons.childCount - 1) as Button
        // Waits until that button carries the expected label, since the dialog may still be
        // showing an earlier prompt.
        waitUntil { dialog.visibility == View.VISIBLE && button().text == string(action) }
        val pressed = button().apply { performClick() }
        // Identity (`!==`) detects a follow-up dialog that reuses the view with new buttons, as
        // the waitlist offer does after a refused claim.
        waitUntil { dialog.visibility != View.VISIBLE || button() !== pressed }
    }

    private fun nextStarted(): Intent {
        var started: Intent? = null
        // Each call takes one intent off Robolectric's queue, so calls in a row return the
        // activities in the order they were started.
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /**
     * Walks the whole view tree depth-first and collects the text of every shown snackbar, so it
     * works wherever the snackbar is attached.
     */
    private fun snackbars(root: View = activity.window.decorView): List<String> = when {
        root.id == com.google.android.material.R.id.snackbar_text && root.isShown -> listOf((root as TextView).text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { snackbars(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** A pull, as SwipeRefreshLayout reports it. */
    private fun pull() {
        // Same reflective pull as on the dashboard: spinner on, then the private `mListener` is
        // called.
        val layout = view<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Opens the shift through the coordinator, as a list row would, and checks every field the
     * page shows.
     */
    @Test
    fun openingAShiftShowsItsDetails() {
        open("pub-01", MainPagerActivityCoordinator::showShiftDetail)
        val start = backend.state { shifts.getValue("pub-01").start }
        // The end is 6 hours after the start, and the earnings follow from it: 6 h × 16 per hour
        // (15 base + 1 bonus) = 96.
        assertEquals(listOf("Line Cook @ Riverside Kitchen", "Riverside Kitchen Downtown", "100 Main Street, Richmond, VA 23219",
            start.getTimeString(), Date(start.time + 6 * 3600000L).getTimeString(), money(96.0), string(R.string.per_hour, money(16.0)),
            string(R.string.per_hour_with_bonus, money(15.0), money(1.0)), "Bring a knife roll if you have one."),
            listOf(R.id.shiftTitle, R.id.locationName, R.id.address, R.id.startTime, R.id.endTime, R.id.earnings, R.id.hourlyTotalWage,
                R.id.hourlyWithBonus, R.id.additionalNotes).map { text(it) })
        assertEquals(2, view<ChipGroup>(R.id.tagChipGroup).childCount)
        assertEquals(string(R.string.x_provided, "apron"), view<View>(R.id.uniformRequirementsLayout).findViewById<TextView>(R.id.providedOne).text.toString())
        assertTrue(shown(R.id.locationNotesLayout) && shown(R.id.claimShiftButtonCAT) && shown(R.id.brandTrainingButtonCAT) && alert() == null)
    }

    /**
     * Checks the flex start chips, how picking one changes the times and estimate, and that the
     * chosen offset reaches the server with the claim.
     */
    @Test
    fun aFlexStartChangesTimeAndEstimateAndGoesWithTheClaim() {
        open("pub-flex")
        val start = backend.state { shifts.getValue("pub-flex").start }
        val chips = view<ChipGroup>(R.id.flexTimeChipGroup)
        // The three chips show the start plus 0, 30 and 60 minutes.
        assertEquals(listOf(0, 30, 60).map { Date(start.time + it * 60000L).getTimeString() }, (0 until 3).map { (chips.getChildAt(it) as Chip).text.toString() })
        // With the default start, the estimate is 64, which is 4 h × 16.
        assertEquals(money(64.0), text(R.id.earnings))

        chips.getChildAt(1).performClick()
        waitUntil { text(R.id.startTime) == Date(start.time + 30 * 60000L).getTimeString() }
        // Starting 30 minutes later leaves 3.5 h, and 3.5 × 16 = 56.
        assertEquals(money(56.0), text(R.id.earnings))
        assertTrue((view<ChipGroup>(R.id.flexTimeChipGroup).getChildAt(1) as Chip).isChecked)

        tap(R.id.claimShiftButton)
        confirm(R.string.confirm)
        waitUntil { alert() == string(R.string.congrats) }
        // The server records both the claimant and the 30-minute offset.
        assertEquals("w1" to 30, backend.state { shifts.getValue("pub-flex").let { it.claimedBy to it.flexOffset } })
        // The claimed shift starts later and ends as before, for the pay of the shorter time.
        waitUntil { shown(R.id.dropShiftFullWidth) }
        // The end stays at start + 4 h while the start moves to +30 min, so the claimed page keeps
        // the 56 estimate.
        assertEquals(listOf(Date(start.time + 30 * 60000L), Date(start.time + 4 * 3600000L)).map { it.getTimeString() } + money(56.0),
            listOf(R.id.startTime, R.id.endTime, R.id.earnings).map { text(it) })
    }

    /**
     * Checks what a successful claim unlocks: the drop bar, training, manager contact and the
     * group card.
     */
    @Test
    fun claimingShowsCongratsDropBarContactsAndGroup() {
        open("pub-01")
        tap(R.id.claimShiftButtonCAT)
        confirm(R.string.confirm)
        waitUntil { alert() == string(R.string.congrats) }
        assertEquals("w1", backend.state { shifts.getValue("pub-01").claimedBy })
        // The claim-and-training layout gives way to the drop and training controls.
        assertTrue(shown(R.id.dropShift) && shown(R.id.brandTraining) && !shown(R.id.claimShiftAndTrainingLayout))
        assertTrue(shown(R.id.managerOnDutyLayout) && view<Button>(R.id.phoneNavBtn).isEnabled && shown(R.id.groupCard))
        assertEquals(listOf(string(R.string.review_training), "Jamie Lee", string(R.string.x_of_y_shifts_filled, 1, 2)),
            listOf(text(R.id.brandTraining), text(R.id.managerName), text(R.id.shiftsFilled)))
    }

    /**
     * Checks two refused claims: first for unfinished onboarding, then because another worker took
     * the shift, which leads to the waitlist.
     */
    @Test
    fun refusedClaimsShowTheirMessageAndATakenShiftOffersTheWaitlist() {
        open("pub-02")
        // With onboarding unfinished, the claim is refused with a snackbar that includes the
        // remote-config info URL.
        backend.state { workers.getValue("w1").onboardingComplete = false }
        tap(R.id.claimShiftButton)
        confirm(R.string.confirm)
        waitUntil { string(R.string.must_complete_onboarding, RemoteConfig.getString("s_shifts_info_text_url")) in snackbars() }
        // The refused claim leaves the shift unclaimed on the server.
        assertEquals(null, backend.state { shifts.getValue("pub-02").claimedBy })

        // Meanwhile Sam takes it: the refusal says so, and the waitlist is offered on the bar and in a dialog.
        backend.state { workers.getValue("w1").onboardingComplete = true; shifts.getValue("pub-02").claimedBy = "w2" }
        // Sam now holds the shift, so the refusal shows the taken alert and the waitlist button,
        // followed by the waitlist dialog.
        tap(R.id.claimShiftButton)
        confirm(R.string.confirm)
        waitUntil { alert() == string(R.string.shift_has_already_been_grabbed_by_someone_else) && shown(R.id.joinWaitlist) }
        confirm(R.string.join_waitlist)
        waitUntil { alert() == string(R.string.you_are_on_waitlist) }
        assertTrue(backend.state { "w1" in shifts.getValue("pub-02").waitlist })
    }

    /**
     * Checks the drop flow with a reason, and that the reloaded shift is open again.
     */
    @Test
    fun droppingWithAReasonShowsTheDropAndReloadsTheShift() {
        open("mine-01")
        assertEquals(string(R.string.you_have_already_claimed_this_shift), alert())
        tap(R.id.dropShift)
        // The drop reason view belongs to the activity, not the detail fragment.
        val dropView = activity.findViewById<View>(R.id.dropShiftView)
        waitUntil { dropView.visibility == View.VISIBLE }
        dropView.findViewById<EditText>(R.id.reasonText).setText("Family emergency")
        dropView.findViewById<View>(R.id.submitReason).performClick()
        confirm(R.string.drop_shift)
        // Reloaded, the shift is open again under the drop alert.
        waitUntil { shown(R.id.claimShiftButtonCAT) }
        assertEquals(string(R.string.shift_dropped), alert())
        // Checks both sides on the server: the shift is unclaimed and the worker's drops record
        // the reason.
        assertEquals(null to listOf("mine-01" to "Family emergency"), backend.state { shifts.getValue("mine-01").claimedBy to workers.getValue("w1").drops })
    }

    /**
     * Checks joining the waitlist from the bottom bar of a shift someone else holds.
     */
    @Test
    fun joiningTheWaitlistFromTheBarShowsIt() {
        open("pub-taken")
        assertEquals(string(R.string.shift_has_already_been_grabbed_by_someone_else), alert())
        tap(R.id.joinWaitlist)
        waitUntil { alert() == string(R.string.you_are_on_waitlist) }
        // After joining, the bottom bar is hidden.
        assertTrue(!shown(R.id.bottomBarLayout) && backend.state { "w1" in shifts.getValue("pub-taken").waitlist })
    }

    /**
     * Checks each button that leaves the app, and the certificate upload page for a restricted
     * shift.
     */
    @Test
    fun trainingUploadCallsDirectionsAndWebsiteOpenOutside() {
        // No manager on duty named: the location's and the manager's numbers show.
        backend.state { shifts.getValue("mine-01").json.remove("managerOnDuty") }
        open("mine-01")
        tap(R.id.brandTraining)
        // The training page opens in WebViewActivity, at the remote-config web URL followed by the
        // brand's training path.
        nextStarted().let {
            assertEquals(listOf(WebViewActivity::class.java.name, "WEB_BRAND_TRAINING", RemoteConfig.getString("s_work_web_url") + "/work/training/brands/riverside"),
                listOf(it.component!!.className, it.getStringExtra("webViewType"), it.getStringExtra("webUrl")))
        }
        assertEquals(listOf("(804) 555-0100", "(804) 555-0190"), listOf(text(R.id.locationPhone), text(R.id.managerPhone)))
        // Each tap must start exactly one activity, because `nextStarted` consumes one intent per
        // tap; the result is recorded as action plus data.
        val outside = listOf(R.id.locationPhone, R.id.managerPhone, R.id.phoneNavBtn, R.id.directionsNavBtn, R.id.websiteNavBtn).map {
            tap(it)
            nextStarted().let { intent -> intent.action + " " + intent.data }
        }
        // The phone nav button dials the manager's number, the same as the manager phone;
        // directions go to a geo query with the encoded address.
        assertEquals(listOf("tel:8045550100", "tel:8045550190", "tel:8045550190").map { "${Intent.ACTION_DIAL} $it" } +
            listOf("geo:0,0?q=" + Uri.encode("100 Main Street, Richmond, VA 23219"), "https://maps.example/?q=100+Main+Street+Richmond").map { "${Intent.ACTION_VIEW} $it" },
            outside)

        // A shift that needs a certificate offers its upload page.
        backend.state { shifts.getValue("pub-02").json.addProperty("restriction", "CERTIFICATION_REQUIRED") }
        // Opens a second shift in the same activity, which replaces the detail fragment.
        MainPagerActivityCoordinator.showShiftDetail("pub-02")
        waitUntil { loaded() && alert() == string(R.string.this_shift_requires_a_certification) }
        tap(R.id.uploadDocumentButton)
        // The upload button opens the web view in its upload-document mode.
        assertEquals("WEB_UPLOAD_DOCUMENT", nextStarted().getStringExtra("webViewType"))
    }

    @Test
    fun aRestrictedAccountSeesTheRedAlertAndNoClaimBar() {
        // The restriction ends seven days from now, so it is active at load.
        backend.state { workers.getValue("w1").restrictionEnd = Date(System.currentTimeMillis() + 7 * 86400000L) }
        open("pub-01")
        waitUntil { alert() == string(R.string.account_restricted) }
        assertTrue(!shown(R.id.bottomBarLayout))
    }

    @Test
    fun refreshReloadsAndRetryRepeatsTheFailedLoad() {
        // Checks that a pull with the server down offers Retry, and that Retry loads fresh data
        // once the server is back.
        open("pub-01")
        // The connection drops and the user pulls: the load fails with a Retry.
        val port = backend.server.port
        // The port is saved so the new server can listen where the app already sends its requests.
        backend.server.stop()
        pull()
        waitUntil { string(R.string.oh_no) in snackbars() }
        // Back online, with Sam holding the shift meanwhile: Retry shows it.
        backend.server = BackendServer(File("stubs/backend/sample-data.json"), port).apply { start() }
        backend.signIn()
        backend.state { shifts.getValue("pub-01").claimedBy = "w2" }
        // The snackbar is attached outside the detail view, so its Retry action is found from the
        // window's decor view.
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitUntil { alert() == string(R.string.shift_has_already_been_grabbed_by_someone_else) && shown(R.id.joinWaitlist) }
    }

    @Test
    fun anExpiredSignInSendsToSignInThenReloadsTheShift() {
        // Checks that an expired token leads to sign-in and that delivering its results reloads
        // the shift.
        open("pub-01")
        Services.authenticationCoordinator!!.setUserDetailsOnDisk("w1", "expired-token")
        pull()
        // The detail and the dashboard under it each ask for a sign-in and wait for its result.
        val logins = mutableListOf<Int>()
        // `generateSequence` drains every queued start-for-result until null, keeping only the
        // sign-in requests; the poll ends once two have been recorded.
        waitUntil {
            generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .filter { it.intent.component?.className == AuthenticationWebActivity::class.java.name }.forEach { logins += it.requestCode }
            logins.size >= 2
        }
        backend.signIn()
        backend.state { shifts.getValue("pub-01").claimedBy = "w2" }
        // `onActivityResult` is protected, so it is called by reflection, once for each recorded
        // request code, with `RESULT_OK`.
        val onActivityResult = FragmentActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java).apply { isAccessible = true }
        logins.forEach { onActivityResult.invoke(activity, it, Activity.RESULT_OK, Intent()) }
        // The reload sees that Sam now holds the shift.
        waitUntil { alert() == string(R.string.shift_has_already_been_grabbed_by_someone_else) }
    }

    @Test
    fun aPastShiftShowsItsStatusHoursPayContactAndGroup() {
        // Opens the shift through the history detail route instead of the available-shift one.
        open("past-01", MainPagerActivityCoordinator::showShiftHistoryDetail)
        assertEquals(string(R.string.shift_complete_hours_approved), alert())
        // The expected pay is 6 h × 15 per hour = 90.
        assertEquals(listOf(string(R.string.x_hours_y_minutes, 6, 0), money(90.0), string(R.string.per_hour, money(15.0)), "(804) 555-0100", "Great work!",
            string(R.string.x_of_y_shifts_filled, 2, 3)), listOf(R.id.requestedDuration, R.id.totalPay, R.id.hourlyTotalWage, R.id.locationPhone,
            R.id.shiftFeedback, R.id.shiftsFilled).map { text(it) })
        assertTrue(shown(R.id.groupCard))
        // Cancelled afterwards: a pull shows it.
        backend.state { shifts.getValue("past-01").json.getAsJsonObject("result").addProperty("cancelled", true) }
        pull()
        waitUntil { alert() == string(R.string.shift_has_been_canceled) }
    }

    /** The alert and bar the presenter picks where the screens above don't show it already. */
    @Test
    fun alertAndBarRules() {
        // `load` builds a nearly empty view model and varies only the restriction, training URL,
        // passed flag, waitlist flag and account lock; a non-null `lock` turns on the
        // `AccountStatus` lock with that message.
        val presenter = ShiftDetailPresenter()
        fun load(restriction: Restriction?, trainingUrl: String = "", passed: Boolean = true, waitlisted: Boolean = false, lock: String? = null) =
            presenter.resultToState(ShiftDetailState.initial(), ShiftDetailResult.ShiftLoaded(ShiftDetailViewModel("s", "", "", "", null, null, null,
                Date(), Date(), false, null, null, null, null, null, "", "", null, null, null, null, NetworkType.PUBLIC, restriction, trainingUrl,
                passed, null, null, null, listOf(), waitlisted), AccountStatus(lock != null, lock)))
        // Gives each state as its alert class name and bottom-bar class name, so one string
        // compares both.
        fun ShiftDetailState.shown() = alertState.javaClass.simpleName + " " + bottomBarState.javaClass.simpleName
        // In order: a shift someone else holds while w1 is waitlisted; a self-claimed shift with
        // training not yet passed; a self-claimed shift with training done; an open shift with
        // training pending; and a self-claimed shift on a locked account.
        assertEquals(listOf("AlreadyClaimed None", "SelfClaimed DropAndCompleteTraining", "SelfClaimed Drop", "PendingRestrictionDetails ClaimShift",
            "AccountLocked None"),
            listOf(load(Restriction.SHIFT_CLAIMED, waitlisted = true), load(Restriction.SHIFT_SELF_CLAIMED, "https://t", false),
                load(Restriction.SHIFT_SELF_CLAIMED), load(null, "https://t", false), load(Restriction.SHIFT_SELF_CLAIMED, lock = "Locked")).map { it.shown() })
        // Of these two loads, only the self-claimed one shows manager info.
        assertEquals(listOf(true, false), listOf(load(Restriction.SHIFT_SELF_CLAIMED), load(null)).map { it.showManagerInfo })
        val open = load(null)
        // Claim failures change the alert but keep the ClaimShift bar.
        assertEquals(listOf("TooManyDrops ClaimShift", "PendingRestrictionDetails ClaimShift"),
            listOf(ErrorType.SHIFT_DROPPED, ErrorType.SCHEDULE_CONFLICT).map { presenter.resultToState(open, ShiftDetailResult.ShiftClaimFailure(it)).shown() })
        // A load error with `SHIFT_NOT_FOUND` gives an Unavailable alert, while a null error type
        // gives None.
        assertEquals(listOf("Unavailable", "None"), listOf(ErrorType.SHIFT_NOT_FOUND, null)
            .map { presenter.resultToState(open, ShiftDetailResult.ShiftLoadError(it)).alertState.javaClass.simpleName })

        // A flex start option missing its pay is left out; the others stay.
        assertEquals(listOf(0, 60), listOf(FlexStartOption(Date(), 64.0, 0), FlexStartOption(Date(), null, 30), FlexStartOption(Date(), 48.0, 60))
            .toFlexStartOptionsViewModel().options!!.map { it.minuteOffSet })
    }
}
