/*
 * Exercises MainActivity under Robolectric against the Backend rule's server. It covers tabs and
 * overlays driven through MainPagerActivityCoordinator and ShiftDetailCoordinator, the claim, drop
 * and waitlist dialogs, launch intents and web links, announcements, the screens the server asks
 * for, the offline banner, and MainActivityPresenter's back and announcement rules. Every screen
 * is opened through start, which records its controller so closeScreens can tear it down before
 * the next screen opens and after each test. State is read from the presenter held in the
 * activity's ViewModel, overlays are found by MAIN_CHILD_FRAGMENT_TAG, and launched activities are
 * found with started, which consumes the shared started-intent queue in order. The coordinators
 * are called on the type itself, so their calls reach whichever screen is running.
 */
package co.sytario.work.app.views.main

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.announcements.api.Announcement
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.coordinators.global.ClockOutShiftIdList
import co.sytario.work.app.services.coordinators.global.GlobalResponse
import co.sytario.work.app.services.coordinators.global.GlobalSections
import co.sytario.work.app.services.coordinators.global.Strike
import co.sytario.work.app.services.notifications.NotificationType
import co.sytario.work.app.services.shiftdetail.ShiftClaimResult
import co.sytario.work.app.services.shiftdetail.ShiftDropResult
import co.sytario.work.app.services.shiftdetail.ShiftWaitlistJoinResult
import co.sytario.work.app.views.ForceUpdateActivity
import co.sytario.work.app.views.UPDATE_MESSAGE
import co.sytario.work.app.views.UPDATE_REQUIRED
import co.sytario.work.app.views.custom.DropShiftView
import co.sytario.work.app.views.custom.SnagAlertView
import co.sytario.work.app.views.custom.SnagWorkDialog
import co.sytario.work.app.views.dashboard.DashboardFragment
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailCoordinator
import co.sytario.work.app.views.detail.shiftdetail.fragment.ShiftDetailFragment
import co.sytario.work.app.views.detail.shifthistorydetail.ShiftHistoryDetailFragment
import co.sytario.work.app.views.main.models.AnnouncementState
import co.sytario.work.app.views.main.models.DialogState
import co.sytario.work.app.views.main.models.FragmentVisibilityState
import co.sytario.work.app.views.main.models.MainActivityResult
import co.sytario.work.app.views.main.models.MainActivityState
import co.sytario.work.app.views.shifthistory.ShiftHistoryFragment
import co.sytario.work.app.views.strikes.STRIKES
import co.sytario.work.app.views.strikes.StrikeActivity
import co.sytario.work.app.views.webview.WebViewActivity
import co.sytario.work.app.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.Worker

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val backend = Backend()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Holds the controllers of screens opened through start, kept so they can be torn down.
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the screen for [intent], closing the one started before (the screen is single-task). */
    private fun start(intent: Intent = MainActivity.get(app)): ActivityController<MainActivity> {
        // closeScreens runs first, so the list holds exactly one controller after start returns.
        closeScreens()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { screens += it }
    }

    /** Screens left open would go on calling the next test's backend. */
    @After
    fun closeScreens() {
        // runCatching lets a lifecycle step that throws for one screen leave the others still
        // closed.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
    }

    /**
     * Reads the current value held by the activity's presenter ViewModel. The !! needs the
     * presenter to have emitted at least once.
     */
    private fun MainActivity.state(): MainActivityState =
        ViewModelProviders.of(this).get(MainActivityPresenter::class.java).states().value!!

    /**
     * The fragment under this tag is the single overlay slot. Shift detail, history and history
     * detail replace one another there, and null means no overlay is open.
     */
    private fun MainActivity.overlay() = supportFragmentManager.findFragmentByTag(MAIN_CHILD_FRAGMENT_TAG)

    /**
     * The confirming action is the last child of the dialog's button row.
     */
    private fun SnagWorkDialog.action() = findViewById<LinearLayout>(R.id.buttons).let { it.getChildAt(it.childCount - 1) }

    /** The next activity the app started of class [type] that [matches] (others are skipped). */
    private fun started(type: Class<*>, matches: (Intent) -> Boolean = { true }): Intent {
        var found: Intent? = null
        waitUntil {
            // A non-matching intent is dequeued and discarded inside the loop. When the queue is
            // empty, break leaves the loop with found still null and the condition returns false
            // for another try. matches lets callers skip, for example, web pages of another type.
            while (found == null) found = (shadowOf(app).nextStartedActivity ?: break).takeIf { it.component?.className == type.name && matches(it) }
            found != null
        }
        return found!!
    }


    /** The worker has dismissed today's announcements in an earlier session. */
    private fun announcementsAlreadySeen() {
        // Marks the one announcement from the first source as seen, fetches the second source's
        // list and marks its item as shown, so a new screen has nothing to show.
        Services.announcementService.announcementSeen("aws-welcome")
        Services.apiAnnouncementService.getAnnouncements()
        // This wait makes sure the fetched list is stored before an item in it is marked as shown.
        waitUntil { Services.apiAnnouncementService.getAnnouncementsOnDisk().isNotEmpty() }
        Services.apiAnnouncementService.markAnnouncementShown("mpi-tips")
    }

    @Test
    fun tabsAndOverlaysFollowTheCoordinatorAndBackClosesDialogThenOverlayThenScreen() {
        backend.signIn()
        // Otherwise the announcement overlays would be open and would take the back presses below.
        announcementsAlreadySeen()
        val activity = start().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // The pager's three pages are built up front, in tab order.
        assertEquals(listOf("DashboardFragment", "AvailableShiftListFragment", "AccountFragment"),
            activity.supportFragmentManager.fragments.map { it.javaClass.simpleName })
        // Tab bar and pager stay in step both ways: clicking the account item moves the pager, and
        // setting the pager selects the claim-shifts item.
        nav.findViewById<View>(R.id.menu_account).performClick()
        waitUntil { pager.currentItem == ACCOUNT_TAB }
        pager.currentItem = CLAIM_SHIFTS_TAB
        waitUntil { nav.selectedItemId == R.id.menu_claim_shifts }

        // Coordinator calls reach the running screen without any click. The overlay appears once
        // the fragment transaction has run.
        MainPagerActivityCoordinator.showShiftDetail("pub-01")
        waitUntil { activity.overlay() is ShiftDetailFragment }
        val drop = activity.findViewById<DropShiftView>(R.id.dropShiftView)
        ShiftDetailCoordinator.dropShift("pub-01")
        waitUntil { drop.visibility == View.VISIBLE }
        // The first back closes the drop view and leaves the shift detail open under it.
        activity.onBackPressed()
        waitUntil { drop.visibility == View.GONE }
        assertTrue(activity.overlay() is ShiftDetailFragment)
        MainPagerActivityCoordinator.hideShiftDetail("pub-01")
        waitUntil { activity.overlay() == null }

        MainPagerActivityCoordinator.showShiftHistory()
        waitUntil { activity.overlay() is ShiftHistoryFragment }
        MainPagerActivityCoordinator.showShiftHistoryDetail("past-01")
        waitUntil { activity.overlay() is ShiftHistoryDetailFragment }
        // Back from the history detail returns to the history list, the next back removes the
        // overlay, and only a back with nothing open finishes the screen.
        activity.onBackPressed()
        waitUntil { activity.overlay() is ShiftHistoryFragment }
        activity.onBackPressed()
        waitUntil { activity.overlay() == null }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun claimDropAndWaitlistDialogsCallTheBackendAndHandTheResultBack() {
        backend.signIn()
        // These test observers subscribe before the screen starts, so no result can be missed.
        val claims = ShiftDetailCoordinator.claimResults().test()
        val drops = ShiftDetailCoordinator.dropResults().test()
        val waitlists = ShiftDetailCoordinator.waitlistResults().test()
        // This is a push-style launch carrying tab 0, the notification type and the shift id, and
        // it opens that shift's detail.
        val activity = start(MainActivity.get(app, 0, NotificationType.ShiftAvailable.toString(), "pub-01")).get()
        waitUntil { activity.state().shift?.id == "pub-01" }
        val dialog = activity.findViewById<SnagWorkDialog>(R.id.dialog)
        // The Worker object is taken once and read later through backend.state to see the drops
        // the server recorded.
        val w1 = backend.server.state.workers.getValue("w1")

        // Claim: the detail's Claim button asks the coordinator; the user confirms in the dialog.
        ShiftDetailCoordinator.claimShift("pub-01", null)
        waitUntil { dialog.visibility == View.VISIBLE }
        assertEquals("Line Cook @ Riverside Kitchen", dialog.findViewById<TextView>(R.id.positionLocationText).text.toString())
        dialog.action().performClick()
        waitUntil { claims.valueCount() == 1 }
        assertTrue(claims.values()[0] is ShiftClaimResult.ClaimConfirmed)
        // On the server, the shift is now held by w1.
        assertEquals("w1", backend.state { shifts.getValue("pub-01").claimedBy })

        // Drop: a reason, with the warning for a shift starting within 48 hours, then confirm.
        ShiftDetailCoordinator.dropShift("pub-01")
        val drop = activity.findViewById<DropShiftView>(R.id.dropShiftView)
        // The drop view replaces the claim dialog, and both are waited on so the reason goes into
        // the drop view.
        waitUntil { drop.visibility == View.VISIBLE && dialog.visibility == View.GONE }
        assertEquals(View.VISIBLE, drop.findViewById<View>(R.id.dropAlertView).visibility)
        drop.findViewById<EditText>(R.id.reasonText).setText("Family emergency")
        drop.findViewById<Button>(R.id.submitReason).performClick()
        // Submitting the reason opens a confirmation dialog, and confirming it sends the drop.
        waitUntil { dialog.visibility == View.VISIBLE }
        dialog.action().performClick()
        waitUntil { drops.valueCount() == 1 }
        assertTrue(drops.values()[0] is ShiftDropResult.DropConfirmed)
        // The server records each drop as a pair of shift id and reason.
        assertEquals(listOf("pub-01" to "Family emergency"), backend.state { w1.drops.toList() })

        // Waitlist: claiming a shift someone else holds offers its waitlist.
        MainPagerActivityCoordinator.showShiftDetail("pub-taken")
        // Waiting for the dialog to be gone as well keeps a leftover dialog from being clicked for
        // this claim.
        waitUntil { activity.state().shift?.id == "pub-taken" && dialog.visibility == View.GONE }
        ShiftDetailCoordinator.claimShift("pub-taken", null)
        waitUntil { dialog.visibility == View.VISIBLE }
        // The first confirm tries the claim. Because the shift is taken, the dialog turns into the
        // waitlist offer, which the second click accepts.
        dialog.action().performClick()
        waitUntil { activity.state().dialogState is DialogState.WaitlistDialog && dialog.visibility == View.VISIBLE }
        dialog.action().performClick()
        waitUntil { waitlists.valueCount() == 1 }
        assertTrue(waitlists.values()[0] is ShiftWaitlistJoinResult.WaitlistJoinConfirmed)
        assertTrue(backend.state { "w1" in shifts.getValue("pub-taken").waitlist })
    }

    @Test
    fun entryIntentsOpenTheirTabOrShiftAndWebLinksResolveToTheScreen() {
        backend.signIn()
        val tab = start(MainActivity.get(app, CLAIM_SHIFTS_TAB)).get()
        waitUntil { tab.findViewById<ViewPager>(R.id.viewPager).currentItem == CLAIM_SHIFTS_TAB }
        assertEquals(R.id.menu_claim_shifts, tab.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)

        // A LastMinuteShift launch also opens the shift detail overlay for the given id.
        val push = start(MainActivity.get(app, 0, NotificationType.LastMinuteShift.toString(), "pub-02")).get()
        waitUntil { push.overlay() is ShiftDetailFragment && push.state().shift?.id == "pub-02" }

        // Builds a browsable VIEW intent for url, checks that the manifest resolves it to
        // MainActivity alone, then targets that class so the controller can start it.
        fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).also {
            val handlers = app.packageManager.queryIntentActivities(it, 0).map { r -> r.activityInfo.name }
            assertEquals(listOf(MainActivity::class.java.name), handlers)
            it.setClassName(app, handlers.single())
        }
        // The history link opens the history overlay and switches the pager to the account tab.
        val controller = start(link("http://localhost/work/shifts/history/"))
        waitUntil { controller.get().overlay() is ShiftHistoryFragment }
        waitUntil { controller.get().findViewById<ViewPager>(R.id.viewPager).currentItem == ACCOUNT_TAB }
        // The screen is single-task: a later link reaches the running one.
        controller.newIntent(link("https://localhost/work/shifts/pub-03/"))
        waitUntil { controller.get().overlay() is ShiftDetailFragment && controller.get().state().shift?.id == "pub-03" }
    }

    @Test
    fun announcementsShowOverTheScreenAndOnceDismissedStayAway() {
        backend.signIn()
        val activity = start().get()
        val container = activity.findViewById<FrameLayout>(R.id.announcementContainer)
        // The sample data holds two announcements, each rendered as one WebView stacked in the
        // container.
        waitUntil { container.childCount == 2 }
        val ids = mapOf("welcome.html" to "aws-welcome", "tips.html" to "mpi-tips")
        // The order of the pages in the container is not asserted, so their URLs are compared as a
        // set.
        val pages = (0 until 2).map { container.getChildAt(it) as WebView }
        assertEquals(setOf("${backend.server.baseUrl}/aws/welcome.html", "${backend.server.baseUrl}/aws/tips.html"),
            pages.map { shadowOf(it).lastLoadedUrl }.toSet())

        // The top page's Dismiss button calls Android.dismiss(id).
        val top = pages.last()
        // The bridge object registered as Android is taken from the WebView shadow, and its
        // dismiss method is called by reflection, as page script would. The id comes from the
        // page's file name through ids.
        val android = shadowOf(top).getJavascriptInterface("Android")
        android.javaClass.getDeclaredMethod("dismiss", String::class.java).apply { isAccessible = true }
            .invoke(android, ids.getValue(shadowOf(top).lastLoadedUrl.substringAfterLast('/')))
        waitUntil { container.childCount == 1 }
        // Removing the top page keeps the other one, the very same instance, at index 0.
        assertTrue(container.getChildAt(0) === pages.first())
        // Back closes the other one, not the screen.
        activity.onBackPressed()
        waitUntil { container.childCount == 0 }
        assertFalse(activity.isFinishing)

        // Observers on both announcement sources show when each has answered the new screen's
        // requests. After that the state must stay hidden, because one item was dismissed and the
        // other marked shown.
        val awsAnswers = Services.announcementService.announcements().test()
        val apiAnswers = Services.apiAnnouncementService.announcements().test()
        val again = start().get()
        waitUntil { awsAnswers.valueCount() > 0 && apiAnswers.valueCount() > 0 }
        waitUntil { true }
        assertTrue(again.state().announcementState is AnnouncementState.Hidden)
        assertEquals(0, again.findViewById<FrameLayout>(R.id.announcementContainer).childCount)

        // A failed fetch keeps the times they were shown.
        val stored = Services.apiAnnouncementService.getAnnouncementsOnDisk().map { it.id to it.timeShown }
        assertTrue(stored.isNotEmpty() && stored.all { it.second != null })
        backend.server.stop()
        val failed = Services.apiAnnouncementService.announcements().test()
        Services.apiAnnouncementService.getAnnouncements()
        waitUntil { failed.valueCount() > 0 }
        assertEquals(stored, Services.apiAnnouncementService.getAnnouncementsOnDisk().map { it.id to it.timeShown })
    }

    @Test
    fun serverInterruptsOpenUpdateNoShowClockOutAndStrikeScreensAndTheRestrictionBanner() {
        // In the sample data, w3's account asks for an optional update, a no-show page and a
        // clock-out, and it carries strikes and a restriction.
        backend.signIn("jordan@example.com", "notice789")
        val w3 = backend.server.state.workers.getValue("w3")
        val activity = start().get()

        val message = "A new version with faster shift search is out."
        val update = started(ForceUpdateActivity::class.java)
        assertEquals(message, update.getStringExtra(UPDATE_MESSAGE))
        // The default is true, so false here means the extra is present and marks the update as
        // optional.
        assertFalse(update.getBooleanExtra(UPDATE_REQUIRED, true))
        val updateScreen = Robolectric.buildActivity(ForceUpdateActivity::class.java, update).setup().get()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(app.getString(R.string.dont_update), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // The negative button is the don't-update choice, which lets the user go on and closes the
        // update screen.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { updateScreen.isFinishing }

        // Each later answer carries what the server still asks for.
        fun nextAnswer(change: Worker.() -> Unit) {
            backend.state { w3.change() }
            Services.accountService.getAccountInfo()
        }
        // (Answers already on their way may repeat an earlier page.)
        fun page(type: String) = started(WebViewActivity::class.java) { it.getStringExtra("webViewType") == type }.getStringExtra("id")
        // Removing each request in turn brings up the next one: without the update the no-show
        // page opens, without the no-show the submit-hours page, and without the clock-out the
        // strike screen.
        nextAnswer { json.remove("applicationUpdate") }
        assertEquals("past-01", page("WEB_NO_SHOW"))
        nextAnswer { json.remove("noShow") }
        assertEquals("past-02", page("WEB_SUBMIT_HOURS"))
        nextAnswer { json.remove("clockOut") }
        val strikes = started(StrikeActivity::class.java).getParcelableArrayListExtra<Strike>(STRIKES)!!
        assertEquals(listOf("Left the shift early"), strikes.map { it.reason })

        // The restriction banner lives in the dashboard fragment's view, not in the activity
        // layout.
        val banner = activity.supportFragmentManager.fragments.first { it is DashboardFragment }.view!!.findViewById<SnagAlertView>(R.id.alertView)
        waitUntil { banner.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.account_restricted), banner.findViewById<TextView>(R.id.alertText).text.toString())

        // An empty no-show list asks for nothing; the clock-out after it still opens.
        Services.globalCoordinator!!.publishToGlobalStream(GlobalResponse(GlobalSections(null, null, null,
            listOf(ClockOutShiftIdList("past-02")), listOf(), null)))
        assertEquals("past-02", page("WEB_SUBMIT_HOURS"))
    }

    @Test
    fun losingTheNetworkShowsTheOfflineBannerAndGettingItBackHidesIt() {
        backend.signIn()
        val activity = start().get()
        val banner = activity.findViewById<SnagAlertView>(R.id.networkAlert)
        // The shadow ConnectivityManager exposes the callbacks the app registered, so the test
        // calls them directly in place of the system.
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)
        callbacks.forEach { it.onLost(network) }
        waitUntil { banner.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.lost_internet_connection), banner.findViewById<TextView>(R.id.alertText).text.toString())
        callbacks.forEach { it.onAvailable(network) }
        waitUntil { banner.visibility == View.GONE }
    }

    @Test
    fun presenterBackAndDismissalRules() {
        val presenter = MainActivityPresenter()
        val initial = MainActivityState.initial()
        // Folds one back press into the receiver state.
        fun MainActivityState.back() = presenter.resultToState(this, MainActivityResult.BackPressed())

        // Back: an open dialog first, then the overlay, then the screen.
        val detail = initial.copy(dialogState = DialogState.WaitlistDialog(),
            fragmentVisibilityState = FragmentVisibilityState.ShiftDetailShown()).back()
        assertTrue(detail.dialogState is DialogState.None && detail.fragmentVisibilityState is FragmentVisibilityState.ShiftDetailShown)
        val bare = detail.back()
        assertTrue(bare.fragmentVisibilityState is FragmentVisibilityState.Hidden && !bare.goBack)
        assertTrue(bare.back().goBack)
        // A history detail steps back to the history list, which then closes.
        val history = initial.copy(fragmentVisibilityState = FragmentVisibilityState.ShiftHistoryDetailShown()).back()
        assertTrue(history.fragmentVisibilityState is FragmentVisibilityState.ShowShiftHistory)
        assertTrue(initial.copy(fragmentVisibilityState = FragmentVisibilityState.ShiftHistoryShown()).back().fragmentVisibilityState is FragmentVisibilityState.Hidden)

        // Announcements: requests merge by id; a dismissal removes the top one; the last one hides them.
        fun a(id: String) = Announcement(id, "https://example.test/$id.html", null, null)
        fun request(s: MainActivityState, vararg ids: String) = presenter.resultToState(s, MainActivityResult.AnnouncementRequest(ids.map(::a)))
        // Merging keeps first-seen order and drops the repeated id, so one,two followed by
        // two,three gives one,two,three.
        val merged = (request(request(initial, "one", "two"), "two", "three").announcementState as AnnouncementState.ShowAnnouncements).announcements
        assertEquals(listOf("one", "two", "three"), merged.map { it.id })
        fun MainActivityState.dismiss() = presenter.resultToState(this, MainActivityResult.DismissedAnnouncement())
        // A dismissal removes the last item, which is the top page, so one,two,three becomes
        // one,two. Two more dismissals end in Hidden rather than an empty Shown list.
        val shown = initial.copy(announcementState = AnnouncementState.Shown(merged)).dismiss()
        assertEquals(listOf("one", "two"), (shown.announcementState as AnnouncementState.Shown).announcements.map { it.id })
        assertTrue(shown.dismiss().dismiss().announcementState is AnnouncementState.Hidden)
    }
}
