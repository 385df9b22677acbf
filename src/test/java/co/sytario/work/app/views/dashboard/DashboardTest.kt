/*
 * Robolectric tests that run MainActivity's dashboard tab against a `Backend` rule, whose data
 * each test edits through `backend.state` before or between loads. Every UI test starts with
 * `open()`, which signs in, sets up the activity and polls until the dashboard has fully drawn.
 * The helpers then re-resolve the single `DashboardFragment`'s view on each call, so they keep
 * working after that view is destroyed and rebuilt. Reloads come from pulls, page switches, a
 * snackbar retry or a sign-in result. The last test feeds results straight into
 * `DashboardPresenter.resultToState` and never builds an activity.
 */
package co.sytario.work.app.views.dashboard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.dashboard.DashboardData
import co.sytario.work.app.services.shifts.ClaimedShift
import co.sytario.work.app.views.custom.dashboardcalendar.DashboardCalendarView
import co.sytario.work.app.views.dashboard.models.DailyAvailableShiftsState
import co.sytario.work.app.views.dashboard.models.DailyClaimedShiftsState
import co.sytario.work.app.views.dashboard.models.DashboardResult
import co.sytario.work.app.views.dashboard.models.DashboardState
import co.sytario.work.app.views.dashboard.models.DisplayMode
import co.sytario.work.app.views.dashboard.viewmodels.toDashboardViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.ShiftDetailFragment
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.waitUntil
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The dashboard tab as MainActivity hosts it, against the stand-in's sample data: Alex (w1) has
 * claimed "Line Cook" (mine-01) on day 2; 15 open public shifts from two brands; on day 1 only
 * "Line Cook" (pub-01) is matched to him.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @get:Rule
    val backend = Backend()

    /**
     * Only `open()` assigns this; the presenter test never calls it, which is why `close()` checks
     * `isInitialized`.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads `controller.get()` on every access rather than caching the activity.
     */
    private val activity get() = controller.get()

    /** Ends the screen, as leaving the app does, so its streams don't answer the next test's signals. */
    @After
    fun close() {
        // Walks the lifecycle in order (pause, then stop, then destroy), as the system would.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * `single()` throws if there is no `DashboardFragment` or more than one, and `requireView()`
     * throws while the fragment has no view, for example between a detach and an attach.
     */
    private val dash: View
        get() = activity.supportFragmentManager.fragments.filterIsInstance<DashboardFragment>().single().requireView()
    private val calendar get() = dash.findViewById<DashboardCalendarView>(R.id.dashboardCalendar)

    /**
     * `findViewById` is read as non-null here, so an id missing from the current view fails with
     * an exception instead of an empty string.
     */
    private fun text(id: Int) = dash.findViewById<TextView>(id).text.toString()
    /**
     * Checks only the view's own visibility flag, not its parents', so a view inside a hidden
     * group can still count as shown.
     */
    private fun shown(id: Int) = dash.findViewById<View>(id).visibility == View.VISIBLE


    /** Signs Alex in and opens the main screen, which starts on the dashboard. */
    private fun open() {
        // The sign-in has to exist before `setup()`, because the activity starts loading as soon
        // as it is created.
        backend.signIn()
        // `setup()` drives the activity through create, start, resume and visible before
        // returning.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Polls until the fragment has a view, the name is filled in, all seven day cells of the
        // week strip exist and the progress layout is hidden; reading any earlier could see a
        // half-drawn screen.
        waitUntil {
            activity.supportFragmentManager.fragments.any { it is DashboardFragment && it.view != null } &&
                text(R.id.displayName).isNotEmpty() && calendar.childCount == 7 && !shown(R.id.progressLayout)
        }
    }

    /**
     * Formats today plus `offset` days in the default locale, for example offset 2 gives something
     * like "Thu, Mar 6". The header assertions build their expected text with this.
     */
    private fun day(offset: Int): String = SimpleDateFormat("E',' MMM d")
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

    /** Days of the week strip that carry a shift mark. */
    private fun marks() = (0 until 7).filter { calendar.getChildAt(it).findViewById<View>(R.id.calendarShiftMark).visibility == View.VISIBLE }

    /** The shift names of a list, row by row (scrolling each row into view). */
    private fun rows(listId: Int): List<String> {
        // `adapter!!` throws if the list has no adapter yet; callers wait for the list's layout
        // before calling this.
        val list = dash.findViewById<RecyclerView>(listId)
        // RecyclerView binds only rows that are on screen, so each position is scrolled to first
        // and then polled until its holder is bound. The `also` captures the text as a side effect
        // of the poll's condition.
        return (0 until list.adapter!!.itemCount).map { position ->
            list.scrollToPosition(position)
            var name = ""
            waitUntil { list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.shiftNameText)?.text?.toString()?.also { name = it } != null }
            name
        }
    }

    /**
     * Waiting for the header text and for the progress layout to hide keeps this from reading rows
     * left over from the previous selection.
     */
    private fun claimedList(header: String): List<String> {
        waitUntil { shown(R.id.claimedShiftLayout) && text(R.id.claimedShiftListHeaderText) == header && !shown(R.id.progressLayout) }
        return rows(R.id.claimedShiftListRecyclerView)
    }

    /** A pull on the dashboard, as SwipeRefreshLayout reports it. */
    private fun pull() {
        // `mListener` is a private field of SwipeRefreshLayout, so it is read by reflection; if
        // that field name changes, `getDeclaredField` throws `NoSuchFieldException`.
        val layout = dash.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Setting `isRefreshing` first matches what a real swipe does before the listener runs, so
        // the screen sees a spinner it can later turn off.
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Changes only the server's data; the dashboard shows the claim after its next load.
     * `getValue` throws for an id that is not in the sample data.
     */
    private fun claim(shiftId: String) = backend.state { shifts.getValue(shiftId).claimedBy = "w1" }

    /**
     * Checks the header figures and the claim card, recreates the tab's view, then checks that
     * tapping the card switches the pager.
     */
    @Test
    fun firstLoadShowsHeaderAndClaimCardThatOpensAvailableTab() {
        open()
        assertEquals("Alex M.", text(R.id.displayName))
        assertEquals("2", text(R.id.shiftsWorkedText))
        assertEquals("96%", text(R.id.recommendedText))
        assertEquals("10h 0m", text(R.id.payrollHoursClaimedText))
        // Of the three, only the stats group is visible: no sunshine group and no strike count.
        assertTrue(shown(R.id.statsGroup) && !shown(R.id.sunshineGroup) && !shown(R.id.strikeCountText))
        assertEquals("15", text(R.id.totalCardCount))
        // Two of the four brand logo slots are filled, one for each brand with open shifts.
        assertEquals(listOf(true, true, false, false), listOf(R.id.logo1, R.id.logo2, R.id.logo3, R.id.logo4).map { shown(it) })

        // The tab's view is destroyed and made again while the fragment lives on: its lists show again.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<DashboardFragment>().single()
        // `commitNow` runs each transaction at once, so the view is destroyed before `attach`
        // builds it again.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // A non-null layout manager shows that the rebuilt available list has been set up again.
        waitUntil { text(R.id.displayName) == "Alex M." && dash.findViewById<RecyclerView>(R.id.availableShiftListRecyclerView).layoutManager != null }

        dash.findViewById<View>(R.id.claimShiftCard).performClick()
        // Page 1 of the main pager is where the claim card leads.
        waitUntil { activity.findViewById<ViewPager>(R.id.viewPager).currentItem == 1 }
    }

    @Test
    fun weekStripListsTheDaysClaimedShiftsOrUpToTwoMatchedAvailableOnes() {
        // pub-02 and pub-03 become matched to w1, and pub-today is given an empty match list, all
        // before the first load sees them.
        backend.state {
            listOf("pub-02", "pub-03").forEach { shifts.getValue(it).json.add("matchedWorkers", JsonArray().apply { add("w1") }) }
            shifts.getValue("pub-today").json.add("matchedWorkers", JsonArray()) // starts in 2 hours: maybe day 1
        }
        open()
        // Matched available shifts on day 1 do not mark the strip; only day 2, which holds a
        // claimed shift, is marked.
        assertEquals(listOf(2), marks())

        calendar.getChildAt(2).performClick()
        assertEquals(listOf("Line Cook"), claimedList("Claimed shifts for ${day(2)}"))
        // While a day's claimed list is shown, the available list is hidden.
        assertTrue(!shown(R.id.availableShiftLayout))

        // Day 1 has no claimed shift, so selecting it swaps in the available list under a "No
        // claimed shifts" header.
        calendar.getChildAt(1).performClick()
        waitUntil { shown(R.id.availableShiftLayout) && text(R.id.availableShiftListHeaderText) == "No claimed shifts for ${day(1)}" }
        assertTrue(!shown(R.id.claimedShiftLayout) && shown(R.id.availableShiftListSubheaderText))
        // Three matched shifts that day (09:00, 16:00, 21:00): the first two are offered.
        assertEquals(listOf("Line Cook", "Cashier"), rows(R.id.availableShiftListRecyclerView))
    }

    /**
     * Checks that the Upcoming count covers only the coming week, while View all counts every
     * claimed shift.
     */
    @Test
    fun upcomingListsTheWeeksClaimedShiftsAndViewAllEveryClaimedShift() {
        // A claim on day 7 falls outside strip indices 0 to 6, so Upcoming counts 1 while View all
        // counts 2.
        claim("pub-12") // day 7: after the week
        open()
        assertEquals("Upcoming (1)", text(R.id.upcomingShiftsButton))
        assertEquals("View all (2)", text(R.id.viewAll))

        dash.findViewById<View>(R.id.upcomingShiftsButton).performClick()
        // The header's wording "1 shifts" is asserted exactly as the screen renders it.
        assertEquals(listOf("Line Cook"), claimedList("1 shifts over the next 7 days"))

        dash.findViewById<View>(R.id.viewAll).performClick()
        assertEquals(listOf("Line Cook", "Cashier"), claimedList("2 total claimed shifts"))
    }

    /**
     * Checks that tapping a claimed row opens that shift's detail.
     */
    @Test
    fun tappingAListedShiftShowsItsDetail() {
        open()
        calendar.getChildAt(2).performClick()
        claimedList("Claimed shifts for ${day(2)}")
        // Row 0 is mine-01, the only claimed shift on day 2.
        dash.findViewById<RecyclerView>(R.id.claimedShiftListRecyclerView).getChildAt(0).performClick()
        // The detail is found by the main activity's child-fragment tag, and the check passes only
        // once its arguments carry the tapped shift's id.
        waitUntil {
            (activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag") as? ShiftDetailFragment)
                ?.arguments?.getString("id") == "mine-01"
        }
    }

    /**
     * Covers three reload paths in turn: a pull, leaving the tab and coming back, and the Retry on
     * a failed pull.
     */
    @Test
    fun pullAndAutomaticRefreshReloadAndAFailedLoadOffersRetryOfTheSelectedDay() {
        open()
        // The claim is made after the first load, so only a reload can show day 3's mark.
        claim("pub-05") // day 3
        pull()
        waitUntil { marks() == listOf(2, 3) && text(R.id.viewAll) == "View all (2)" }

        // Leaving the tab and coming back refreshes it (DataRefreshCoordinator).
        claim("pub-07") // day 4
        // Moving to page 1 and back to page 0 is what triggers the tab's automatic refresh.
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = 1
        pager.currentItem = 0
        waitUntil { marks() == listOf(2, 3, 4) && text(R.id.viewAll) == "View all (3)" }

        // A day is selected before the failing pull so that Retry has a selected day to reload.
        calendar.getChildAt(2).performClick()
        claimedList("Claimed shifts for ${day(2)}")
        backend.state { workers.getValue("w1").json.addProperty("latitude", "unreadable") } // shift lists answer 500
        pull()
        // The snackbar's text view is looked up inside the dashboard's view, and the safe call
        // allows for it not existing yet.
        waitUntil { dash.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "We were not able to load your data." }

        // Restoring a numeric latitude and adding a second claim on day 2 before Retry means only
        // a real reload can produce both rows.
        backend.state { workers.getValue("w1").json.addProperty("latitude", 37.548) }
        claim("pub-04") // day 2, 07:00
        dash.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).apply { assertEquals("Retry", text) }.performClick()
        // After Retry, pub-04's Stocker (07:00) is listed ahead of Line Cook.
        assertEquals(listOf("Stocker", "Line Cook"), claimedList("Claimed shifts for ${day(2)}"))
    }

    /**
     * Checks that the restriction banner follows the server across pulls, and that a rejected
     * token leads to sign-in and then a reload.
     */
    @Test
    fun restrictionBannerFollowsTheServerAndA401SendsToSignInThenReloads() {
        open()
        assertTrue(!shown(R.id.alertView))
        // An end time 86,400,000 ms (24 hours) from now puts the account under restriction at the
        // next load.
        backend.state { workers.getValue("w1").restrictionEnd = Date(System.currentTimeMillis() + 86_400_000) }
        pull()
        waitUntil { shown(R.id.alertView) && text(R.id.alertText) == "Your account is restricted." }
        backend.state { workers.getValue("w1").restrictionEnd = null }
        pull()
        waitUntil { !shown(R.id.alertView) }

        // Stores the token "expired-token" on disk, so the next request sends it and the backend
        // turns it away.
        Services.authenticationCoordinator!!.setUserDetailsOnDisk("w1", "expired-token")
        pull()
        var login: Intent? = null
        // `nextStartedActivity` removes the intent from Robolectric's queue, so it is captured the
        // moment it appears.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { login = it } != null }
        assertEquals(AuthenticationWebActivity::class.java.name, login!!.component!!.className)

        // Signs in again and adds a claim, so the reload after sign-in shows a count of 2.
        backend.signIn()
        claim("pub-05")
        // Delivers a successful result for the sign-in intent to the activity, which then reloads
        // the dashboard.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, Intent())
        waitUntil { text(R.id.viewAll) == "View all (2)" }
    }

    /** The presenter's choice between a day's claimed shifts and its matched available shifts. */
    @Test
    fun presenterChoosesBetweenTheDaysClaimedAndAvailableLists() {
        // Runs without an activity; each state comes only from folding results through
        // `resultToState`.
        val presenter = DashboardPresenter()
        val today = Date()
        val tomorrow = Date(today.time + 86_400_000)
        // The shift starts and ends tomorrow, so it belongs to the day that is then selected.
        val shift = ClaimedShift("s1", "Line Cook", "Riverside Kitchen", "Downtown", 1.0, tomorrow, tomorrow)
        // Applies the results in the order given, each one to the state the previous one produced,
        // starting from the receiver.
        fun DashboardState.then(vararg results: DashboardResult) = results.fold(this) { s, r -> presenter.resultToState(s, r) }

        // A day with claimed shifts shows them; a late answer for another day changes nothing shown.
        val claimed = DashboardState.loading().then(DashboardResult.LoadingDailyClaimedShifts(tomorrow))
        // While tomorrow is loading, a success for today leaves the list state exactly as it was.
        assertEquals(claimed.listState, claimed.then(DashboardResult.DailyClaimedShiftsSuccess(today, listOf(shift), 1)).listState)
        val shown = claimed.then(DashboardResult.DailyClaimedShiftsSuccess(tomorrow, listOf(shift), 1))
        assertEquals(false, shown.listState.isLoading)
        assertEquals(DisplayMode.DailyClaimed(tomorrow), shown.listState.displayMode)
        assertTrue((shown.dailyClaimedShiftsState as DailyClaimedShiftsState.Loaded).dailyClaimedShifts.single().shiftId == "s1")

        // An empty day switches to its available shifts.
        val available = claimed.then(DashboardResult.LoadingDailyAvailableShifts(tomorrow), DashboardResult.DailyAvailableShiftsSuccess(tomorrow, listOf()))
        // An empty answer gives `DailyAvailable` with `hasShifts = false`, and loading ends.
        assertEquals(DisplayMode.DailyAvailable(tomorrow, hasShifts = false), available.listState.displayMode)
        assertTrue(available.dailyAvailableShiftsState is DailyAvailableShiftsState.Loaded && !available.listState.isLoading)

        // Outside the daily views (View all), the day's answers leave the list alone.
        val all = DashboardState.loading().then(DashboardResult.LoadingAllClaimedShifts(), DashboardResult.LoadingDailyAvailableShifts(tomorrow))
        // Once View all is loading, a day's available-shift loading leaves the mode at
        // `AllClaimed`.
        assertTrue(all.listState.displayMode is DisplayMode.AllClaimed)

        // A refresh of a day showing available shifts asks for its claimed shifts again.
        val refreshed = available.then(DashboardResult.RefreshInitiated())
        // A refresh turns an available-list day back into a claimed-list request for the same
        // date, and the claimed answer that follows ends the loading.
        assertEquals(DisplayMode.DailyClaimed(tomorrow), refreshed.listState.displayMode)
        assertEquals(false, refreshed.then(DashboardResult.DailyClaimedShiftsSuccess(tomorrow, listOf(shift), 1)).listState.isLoading)

        // The header's name: first name and last initial, leaving out what is missing or empty.
        assertEquals(listOf("Alex M.", "Alex", "M."), listOf("Alex" to "Morgan", "Alex" to "", null to "Morgan")
            .map { (first, last) -> DashboardData(first, last, null, null, null, null, "0h 0m", null).toDashboardViewModel().nameDisplay })
    }
}
