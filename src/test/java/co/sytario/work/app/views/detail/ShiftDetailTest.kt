package co.sytario.work.app.views.detail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.extensions.getTimeString
import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.account.NetworkType
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.notifications.NotificationType
import co.sytario.work.app.services.shiftdetail.AccountStatus
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.detail.shiftdetail.Restriction
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.ShiftDetailPresenter
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailResult
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailState
import co.sytario.work.app.views.main.MAIN_CHILD_FRAGMENT_TAG
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.main.MainActivityPresenter
import co.sytario.work.app.views.main.models.FragmentVisibilityState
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
import stubs.backend.BackendState
import java.io.File
import java.text.NumberFormat
import java.util.Date

/**
 * The shift detail as MainActivity shows it over its tabs, against the stand-in's sample data:
 * Alex (w1) can claim pub-01 and pub-02 (tomorrow), pub-flex has three start options, pub-taken
 * is held by Sam, Alex holds mine-01; past-01 is a paid past shift of his.
 */
@RunWith(RobolectricTestRunner::class)
class ShiftDetailTest {

    @get:Rule
    val backend = Backend()

    private val app = RuntimeEnvironment.getApplication()
    private var main: ActivityController<MainActivity>? = null
    private val activity get() = main!!.get()
    private val detail: View
        get() = activity.supportFragmentManager.findFragmentByTag(MAIN_CHILD_FRAGMENT_TAG)!!.requireView()

    @After
    fun closeMain() {
        main?.pause()?.stop()?.destroy()
    }

    private fun <T : View> view(id: Int): T = detail.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shown(id: Int) = view<View>(id).isShown
    private fun alert() = view<View>(R.id.alertView).takeIf { it.isShown }?.findViewById<TextView>(R.id.alertText)?.text?.toString()
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun money(amount: Double) = NumberFormat.getCurrencyInstance().format(amount)

    private fun edit(change: BackendState.() -> Unit) = synchronized(backend.server.state) { backend.server.state.change() }
    private fun <T> read(get: BackendState.() -> T) = synchronized(backend.server.state) { backend.server.state.get() }

    /**
     * The detail MainActivity keeps is shown and loaded (renders of states queued before MainActivity
     * marked it shown may replace the first one).
     */
    private fun loaded() = ViewModelProviders.of(activity).get(MainActivityPresenter::class.java).states().value?.fragmentVisibilityState
        .let { it is FragmentVisibilityState.ShiftDetailShown || it is FragmentVisibilityState.ShiftHistoryDetailShown } &&
        activity.supportFragmentManager.findFragmentByTag(MAIN_CHILD_FRAGMENT_TAG)?.view?.let {
            it.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE && it.findViewById<TextView>(R.id.shiftTitle).text.isNotEmpty()
        } == true

    /** Signs Alex in and opens [shiftId] as its push does: MainActivity with the channel and shift id. */
    private fun open(shiftId: String) {
        backend.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java,
            MainActivity.get(app, sourceChannel = NotificationType.ShiftAvailable.toString(), shiftId = shiftId)).setup()
        waitUntil { loaded() }
    }

    private fun tap(id: Int) = view<View>(id).performClick()

    /** Taps the action of MainActivity's dialog (claim, drop or waitlist confirmation). */
    private fun confirm() {
        val dialog = activity.findViewById<View>(R.id.dialog)
        waitUntil { dialog.visibility == View.VISIBLE }
        dialog.findViewById<LinearLayout>(R.id.buttons).let { it.getChildAt(it.childCount - 1) }.performClick()
        waitUntil { dialog.visibility == View.GONE }
    }

    private fun nextStarted(): Intent {
        var started: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun snackbars(root: View = activity.window.decorView): List<String> = when {
        root.id == com.google.android.material.R.id.snackbar_text && root.isShown -> listOf((root as TextView).text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { snackbars(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** A pull on the detail, as SwipeRefreshLayout reports it. */
    private fun pull() {
        val layout = view<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun openingAShiftFromAListShowsItsDetails() {
        backend.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // As a list row or the dashboard does on a tap.
        MainPagerActivityCoordinator.showShiftDetail("pub-01")
        waitUntil { loaded() }
        val start = read { shifts.getValue("pub-01").start }
        assertEquals("Line Cook @ Riverside Kitchen", text(R.id.shiftTitle))
        assertEquals(listOf("Riverside Kitchen Downtown", "100 Main Street, Richmond, VA 23219", start.getTimeString(), Date(start.time + 6 * 3600000L).getTimeString()),
            listOf(text(R.id.locationName), text(R.id.address), text(R.id.startTime), text(R.id.endTime)))
        assertEquals(listOf(money(96.0), string(R.string.per_hour, money(16.0)), string(R.string.per_hour_with_bonus, money(15.0), money(1.0))),
            listOf(text(R.id.earnings), text(R.id.hourlyTotalWage), text(R.id.hourlyWithBonus)))
        assertEquals("Bring a knife roll if you have one.", text(R.id.additionalNotes))
        assertEquals(2, view<ChipGroup>(R.id.tagChipGroup).childCount)
        assertEquals(string(R.string.x_provided, "apron"), view<View>(R.id.uniformRequirementsLayout).findViewById<TextView>(R.id.providedOne).text.toString())
        assertTrue(shown(R.id.locationNotesLayout) && shown(R.id.claimShiftButtonCAT) && shown(R.id.brandTrainingButtonCAT))
        assertEquals(null, alert())
    }

    @Test
    fun aFlexStartChangesTimeAndEstimateAndGoesWithTheClaim() {
        open("pub-flex")
        val start = read { shifts.getValue("pub-flex").start }
        val chips = view<ChipGroup>(R.id.flexTimeChipGroup)
        assertEquals(listOf(0, 30, 60).map { Date(start.time + it * 60000L).getTimeString() }, (0 until 3).map { (chips.getChildAt(it) as Chip).text.toString() })
        assertEquals(money(64.0), text(R.id.earnings))

        chips.getChildAt(1).performClick()
        val later = Date(start.time + 30 * 60000L).getTimeString()
        waitUntil { text(R.id.startTime) == later }
        assertEquals(money(60.0), text(R.id.earnings))
        assertTrue((view<ChipGroup>(R.id.flexTimeChipGroup).getChildAt(1) as Chip).isChecked)

        tap(R.id.claimShiftButton)
        confirm()
        waitUntil { alert() == string(R.string.congrats) }
        assertEquals("w1" to 30, read { shifts.getValue("pub-flex").let { it.claimedBy to it.flexOffset } })
    }

    @Test
    fun claimingShowsCongratsDropBarAndContacts() {
        open("pub-01")
        tap(R.id.claimShiftButtonCAT)
        confirm()
        waitUntil { alert() == string(R.string.congrats) }
        assertEquals("w1", read { shifts.getValue("pub-01").claimedBy })
        assertTrue(shown(R.id.dropShift) && shown(R.id.brandTraining) && !shown(R.id.claimShiftAndTrainingLayout))
        assertEquals(string(R.string.review_training), text(R.id.brandTraining))
        assertTrue(shown(R.id.managerOnDutyLayout) && view<Button>(R.id.phoneNavBtn).isEnabled)
        assertEquals("Jamie Lee", text(R.id.managerName))
        assertTrue(shown(R.id.groupCard))
        assertEquals(string(R.string.x_of_y_shifts_filled, 1, 2), text(R.id.shiftsFilled))
    }

    @Test
    fun refusedClaimsShowTheirMessageAndATakenShiftOffersTheWaitlist() {
        open("pub-02")
        edit { workers.getValue("w1").onboardingComplete = false }
        tap(R.id.claimShiftButton)
        confirm()
        val onboarding = string(R.string.must_complete_onboarding, RemoteConfig.getString("s_shifts_info_text_url"))
        waitUntil { onboarding in snackbars() }
        assertEquals(null, read { shifts.getValue("pub-02").claimedBy })

        // Meanwhile Sam takes it: the claim is refused, the alert tells so and the waitlist is offered.
        edit { workers.getValue("w1").onboardingComplete = true; shifts.getValue("pub-02").claimedBy = "w2" }
        tap(R.id.claimShiftButton)
        confirm()
        waitUntil { alert() == string(R.string.shift_has_already_been_grabbed_by_someone_else) }
        assertTrue(shown(R.id.joinWaitlist))
        // MainActivity asks to join the waitlist instead.
        confirm()
        waitUntil { alert() == string(R.string.you_are_on_waitlist) }
        assertTrue(read { "w1" in shifts.getValue("pub-02").waitlist })
    }

    @Test
    fun droppingWithAReasonShowsTheDropAndReloadsTheShift() {
        open("mine-01")
        assertEquals(string(R.string.you_have_already_claimed_this_shift), alert())
        tap(R.id.dropShift)
        val dropView = activity.findViewById<View>(R.id.dropShiftView)
        waitUntil { dropView.visibility == View.VISIBLE }
        dropView.findViewById<EditText>(R.id.reasonText).setText("Family emergency")
        dropView.findViewById<View>(R.id.submitReason).performClick()
        confirm()
        waitUntil { alert() == string(R.string.shift_dropped) }
        // Reloaded: the shift is open again.
        waitUntil { shown(R.id.claimShiftButtonCAT) }
        assertEquals(string(R.string.shift_dropped), alert())
        assertEquals(null to listOf("mine-01" to "Family emergency"), read { shifts.getValue("mine-01").claimedBy to workers.getValue("w1").drops })
    }

    @Test
    fun joiningTheWaitlistFromTheBarShowsIt() {
        open("pub-taken")
        assertEquals(string(R.string.shift_has_already_been_grabbed_by_someone_else), alert())
        tap(R.id.joinWaitlist)
        waitUntil { alert() == string(R.string.you_are_on_waitlist) }
        assertTrue(!shown(R.id.bottomBarLayout) && read { "w1" in shifts.getValue("pub-taken").waitlist })
    }

    @Test
    fun trainingUploadCallsDirectionsAndWebsiteOpenOutside() {
        // No manager on duty named: the location's and the manager's numbers show.
        edit { shifts.getValue("mine-01").json.remove("managerOnDuty") }
        open("mine-01")
        tap(R.id.brandTraining)
        nextStarted().let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("WEB_BRAND_TRAINING", it.getStringExtra("webViewType"))
            assertEquals(RemoteConfig.getString("s_work_web_url") + "/work/training/brands/riverside", it.getStringExtra("webUrl"))
        }
        assertEquals(listOf("(804) 555-0100", "(804) 555-0190"), listOf(text(R.id.locationPhone), text(R.id.managerPhone)))
        val outside = listOf(R.id.locationPhone, R.id.managerPhone, R.id.phoneNavBtn, R.id.directionsNavBtn, R.id.websiteNavBtn).map {
            tap(it)
            nextStarted().let { intent -> intent.action to intent.data }
        }
        assertEquals(listOf(Intent.ACTION_DIAL to Uri.parse("tel:8045550100"), Intent.ACTION_DIAL to Uri.parse("tel:8045550190"),
            Intent.ACTION_DIAL to Uri.parse("tel:8045550190"), Intent.ACTION_VIEW to Uri.parse("geo:0,0?q=" + Uri.encode("100 Main Street, Richmond, VA 23219")),
            Intent.ACTION_VIEW to Uri.parse("https://maps.example/?q=100+Main+Street+Richmond")), outside)

        // A shift that needs a certificate offers its upload page.
        edit { shifts.getValue("pub-02").json.addProperty("restriction", "CERTIFICATION_REQUIRED") }
        MainPagerActivityCoordinator.showShiftDetail("pub-02")
        waitUntil { loaded() && alert() == string(R.string.this_shift_requires_a_certification) }
        tap(R.id.uploadDocumentButton)
        assertEquals("WEB_UPLOAD_DOCUMENT", nextStarted().getStringExtra("webViewType"))
    }

    @Test
    fun aRestrictedAccountSeesTheRedAlertAndNoClaimBar() {
        edit { workers.getValue("w1").restrictionEnd = Date(System.currentTimeMillis() + 7 * 86400000L) }
        open("pub-01")
        waitUntil { alert() == string(R.string.account_restricted) }
        assertTrue(!shown(R.id.bottomBarLayout))
    }

    @Test
    fun refreshReloadsAndRetryRepeatsTheFailedLoad() {
        open("pub-01")
        // The connection drops and the user pulls: the load fails with a Retry.
        val port = backend.server.port
        backend.server.stop()
        pull()
        waitUntil { string(R.string.oh_no) in snackbars() }

        // Back online, Sam has taken the shift meanwhile; Retry shows it.
        backend.server = BackendServer(File("stubs/backend/sample-data.json"), port).apply { start() }
        backend.signIn()
        edit { shifts.getValue("pub-01").claimedBy = "w2" }
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitUntil { alert() == string(R.string.shift_has_already_been_grabbed_by_someone_else) }
        assertTrue(shown(R.id.joinWaitlist))
    }

    @Test
    fun aPastShiftShowsItsStatusHoursPayContactAndGroup() {
        backend.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // As the shift history list does on a tap.
        MainPagerActivityCoordinator.showShiftHistoryDetail("past-01")
        waitUntil { loaded() }
        assertEquals(string(R.string.shift_complete_hours_approved), alert())
        assertEquals(listOf(string(R.string.x_hours_y_minutes, 6, 0), money(90.0), string(R.string.per_hour, money(15.0)), "(804) 555-0100", "Great work!"),
            listOf(text(R.id.requestedDuration), text(R.id.totalPay), text(R.id.hourlyTotalWage), text(R.id.locationPhone), text(R.id.shiftFeedback)))
        assertTrue(shown(R.id.groupCard))
        assertEquals(string(R.string.x_of_y_shifts_filled, 2, 3), text(R.id.shiftsFilled))

        // The manager cancels it afterwards; a pull shows the cancellation.
        edit { shifts.getValue("past-01").json.getAsJsonObject("result").addProperty("cancelled", true) }
        pull()
        waitUntil { alert() == string(R.string.shift_has_been_canceled) }
    }

    /** The alert and bottom bar the presenter picks, where the screens above don't already show it. */
    @Test
    fun alertAndBarRules() {
        val presenter = ShiftDetailPresenter()
        fun shift(restriction: Restriction?, trainingUrl: String = "", testsPassed: Boolean = true, onWaitlist: Boolean = false) =
            ShiftDetailViewModel("s", "", "", "", null, null, null, Date(), Date(), false, null, null, null, null, null, "", "", null, null, null,
                null, NetworkType.PUBLIC, restriction, trainingUrl, testsPassed, null, null, null, listOf(), onWaitlist)
        fun load(shift: ShiftDetailViewModel, lock: String? = null) =
            presenter.resultToState(ShiftDetailState.initial(), ShiftDetailResult.ShiftLoaded(shift, AccountStatus(lock != null, lock)))
        fun ShiftDetailState.shown() = alertState.javaClass.simpleName to bottomBarState.javaClass.simpleName
        assertEquals(listOf("AlreadyClaimed" to "None", "SelfClaimed" to "DropAndCompleteTraining", "SelfClaimed" to "Drop",
            "PendingRestrictionDetails" to "ClaimShift", "FirstShiftRequired" to "None", "AccountLocked" to "None"),
            listOf(load(shift(Restriction.SHIFT_CLAIMED, onWaitlist = true)), load(shift(Restriction.SHIFT_SELF_CLAIMED, "https://t", false)),
                load(shift(Restriction.SHIFT_SELF_CLAIMED)), load(shift(null, "https://t", false)), load(shift(Restriction.FIRST_SHIFT_REQUIRED)),
                load(shift(Restriction.SHIFT_SELF_CLAIMED), lock = "Locked")).map { it.shown() })
        assertEquals(listOf(true, false), listOf(load(shift(Restriction.SHIFT_SELF_CLAIMED)), load(shift(null))).map { it.showManagerInfo })

        val open = load(shift(null))
        assertEquals(listOf("AlreadyClaimed" to "JoinWaitlist", "TooManyDrops" to "ClaimShift", "PendingRestrictionDetails" to "ClaimShift"),
            listOf(ErrorType.SHIFT_CLAIMED, ErrorType.SHIFT_DROPPED, ErrorType.SCHEDULE_CONFLICT)
                .map { presenter.resultToState(open, ShiftDetailResult.ShiftClaimFailure(it)).shown() })
        assertEquals(listOf("Unavailable", "None"), listOf(ErrorType.SHIFT_NOT_FOUND, null)
            .map { presenter.resultToState(open, ShiftDetailResult.ShiftLoadError(it)).alertState.javaClass.simpleName })
    }
}
