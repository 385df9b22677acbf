/*
 * Robolectric tests of the available-shifts tab as MainActivity shows it, driven through the
 * Backend rule's server data. The last test checks AvailableShiftListInteractor on its own, with a
 * recording service and a controllable refresh stream. The open helper signs in, builds the
 * activity and selects the claim-shifts navigation item. It then waits until the list holds items
 * with rows laid out and no spinner. The screen tests change server state and then reload through
 * pull, the snackbar's retry, paging or switching pager pages, and compare the adapter's shift ids
 * in order.
 */
package co.sytario.work.app.views.availableshiftlist

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.coordinators.DataRefreshCoordinator
import co.sytario.work.app.services.coordinators.IDataRefreshCoordinator
import co.sytario.work.app.services.shifts.AvailableShiftServiceResult
import co.sytario.work.app.services.shifts.FilterLocation
import co.sytario.work.app.services.shifts.IAvailableShiftService
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftEvent
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftResult
import co.sytario.work.app.views.custom.SingleSelectBottomSheet
import co.sytario.work.app.views.detail.shiftdetail.fragment.ShiftDetailFragment
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.pause
import co.sytario.work.app.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonArray
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The available-shifts tab as MainActivity hosts it, against the stand-in's sample data: 15 open
 * public shifts for Alex (pages of 10) at two locations, 4 of them matched to him; Sam (w2) is
 * private-network only.
 */
@RunWith(RobolectricTestRunner::class)
class AvailableShiftsTest {

    @get:Rule
    val backend = Backend()

    /**
     * lateinit, because the interactor test never opens a screen.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    /** Ends the screen, as leaving the app does, so its streams don't answer the next test's signals. */
    @After
    fun close() {
        // The isInitialized check skips teardown for tests that never called open.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private val tab: View
        get() = activity.supportFragmentManager.fragments.filterIsInstance<AvailableShiftListFragment>().single().requireView()
    private val list get() = tab.findViewById<RecyclerView>(R.id.availableShiftList)
    private val filterBar get() = tab.findViewById<HorizontalFilterBar>(R.id.horizontalFilterBar)

    /** The shifts the list holds, in order. */
    private fun ids() = (list.adapter as AvailableShiftListAdapter).getItems().map { it.shiftId }
    private fun shown(id: Int) = tab.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Requires exactly one filter item of the given type.
     */
    private fun selected(type: String) = filterBar.getFilterItems().single { it.type == type }.isSelected

    /**
     * Only the chip views currently attached to the RecyclerView are searched, so the chip must be
     * laid out. The label must match exactly one of them.
     */
    private fun chip(label: String): View {
        val chips = filterBar.findViewById<RecyclerView>(R.id.rcyFilterItems)
        return (0 until chips.childCount).map { chips.getChildAt(it) }.single { it.findViewById<TextView>(R.id.filterTextView).text == label }
    }


    /**
     * The expected first page: ten ids in server order, matching the page size of 10.
     */
    private val firstPage = listOf("pub-today", "pub-01", "pub-02", "pub-03", "pub-04", "pub-conflict", "pub-05", "pub-flex", "pub-06", "pub-07")

    /** Signs in, opens the main screen and taps the Claim shifts tab. */
    private fun open(email: String = "alex@example.com", password: String = "shifts123") {
        backend.signIn(email, password)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting selectedItemId runs the navigation listener the way a tap would.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.menu_claim_shifts
        waitUntil {
            // Requiring laid-out children as well as items means findViewHolderForAdapterPosition
            // can return rows in the tests.
            activity.supportFragmentManager.fragments.any { it is AvailableShiftListFragment && it.view != null } &&
                ids().isNotEmpty() && !shown(R.id.progressBar) && list.childCount > 0
        }
    }

    private fun pull() {
        val layout = tab.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Sets the spinner on first, as the gesture would, and then calls the private listener
        // found by reflection.
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun snackbar() = tab.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun browseShowsShiftRowsTheEmptyStateAndAFailedLoadWithRetry() {
        open()
        assertEquals(firstPage, ids())
        // Position 1 is pub-01, the second id of firstPage.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        fun text(id: Int) = row.findViewById<TextView>(id).text.toString()
        // The expected date is tomorrow, formatted with the same pattern in the default locale, so
        // the check does not depend on the run date.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time
        assertEquals(listOf("Line Cook", "Riverside Kitchen", "Approx. 0.9 miles away", SimpleDateFormat("E, MMM d").format(tomorrow),
            "09:00 AM - 03:00 PM", "$96", "$16/hr"),
            listOf(R.id.shiftNameText, R.id.brandNameText, R.id.distanceText, R.id.dateText, R.id.shiftTimesText, R.id.totalWageText, R.id.hourlyWageText).map { text(it) })
        val tags = row.findViewById<ViewGroup>(R.id.tagChipGroup)
        assertEquals(listOf("GREAT FIRST SHIFT", "MATCH"), (0 until tags.childCount).map { tags.getChildAt(it).findViewById<TextView>(R.id.chipText).text.toString() })

        backend.state { workers.getValue("w1").json.addProperty("latitude", "unreadable") } // the list answers 500
        pull()
        // Both conditions are required: the error snackbar and the empty state replacing the list.
        waitUntil { snackbar() == "Could not load the shift list." && shown(R.id.emptyState) }
        // The numeric latitude is restored before Retry, so the retried load succeeds.
        backend.state { workers.getValue("w1").json.addProperty("latitude", 37.548) }
        // apply checks the action's label, then the click on the same view triggers the retry.
        tab.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).apply { assertEquals("Retry", text) }.performClick()
        waitUntil { !shown(R.id.emptyState) && !shown(R.id.progressBar) }
        assertEquals(firstPage, ids())

        // Without the worker's location, the rows show no distance.
        backend.state { workers.getValue("w1").json.remove("latitude") }
        pull()
        // The row is looked up again on each poll with safe calls, since the reload rebinds the
        // row views.
        waitUntil { list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.distanceText)?.text?.isEmpty() == true }

        // Once every unclaimed shift is claimed by w2, nothing is left open for the first worker
        // and the empty state shows.
        backend.state { shifts.values.forEach { if (it.claimedBy == null) it.claimedBy = "w2" } }
        pull()
        waitUntil { shown(R.id.emptyState) && tab.findViewById<TextView>(R.id.emptyStateHeaderText).text == "No shifts available" }
    }

    @Test
    fun filterBarAndLocationSheetNarrowTheListAndStayAcrossAutomaticRefresh() {
        open()
        // A tap on the location chip while the bar refreshes its chips (they have no position yet) does nothing.
        filterBar.setFilterItems(filterBar.getFilterItems().toSet())
        chip("Location").performClick()
        waitUntil { true }
        chip("Match availability").performClick()
        // Match availability alone narrows the list to the 4 matched shifts, kept in their
        // original order.
        waitUntil { ids() == listOf("pub-today", "pub-01", "pub-04", "pub-07") }

        chip("Location").performClick()
        var sheet: SingleSelectBottomSheet? = null
        // Polls for the sheet fragment until its list has laid out 2 option rows, one per
        // location.
        waitUntil {
            sheet = activity.supportFragmentManager.fragments.filterIsInstance<SingleSelectBottomSheet>().firstOrNull()
            sheet?.view?.findViewById<RecyclerView>(R.id.singleSelectRecyclerView)?.childCount == 2
        }
        val options = sheet!!.requireView().findViewById<RecyclerView>(R.id.singleSelectRecyclerView)
        (0 until 2).map { options.getChildAt(it) as TextView }.single { it.text == "Harbor Market West End" }.performClick()
        // Location and Match availability combine: only matched shifts at the chosen location
        // remain.
        waitUntil { ids() == listOf("pub-today", "pub-04") }
        assertTrue(chip("Harbor Market West End").isShown && selected(LOCATION) && selected(MATCH_AVAILABILITY))

        // Leaving the tab and coming back refreshes it (DataRefreshCoordinator) with the same filters.
        backend.state { shifts.getValue("pub-08").json.add("matchedWorkers", JsonArray().apply { add("w1") }) }
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // Moving the pager away and back to page 1 is what starts the automatic refresh.
        pager.currentItem = 0
        pager.currentItem = 1
        // pub-08, newly matched on the server, appears only if the refresh refetched with both
        // filters still applied.
        waitUntil { ids() == listOf("pub-today", "pub-04", "pub-08") }
        assertTrue(selected(LOCATION) && selected(MATCH_AVAILABILITY))

        // Include filled replaces Match availability and adds the West End shift Sam has taken.
        chip("Include filled").performClick()
        // The nine ids include pub-taken-full. The list no longer requires a match, but stays at
        // the chosen location.
        waitUntil { ids() == listOf("pub-today", "pub-02", "pub-04", "pub-flex", "pub-06", "pub-08", "pub-taken-full", "pub-10", "pub-12") }
        assertTrue(!selected(MATCH_AVAILABILITY))
        // Index 6 is pub-taken-full, and its row carries the short name of the worker who claimed
        // it.
        assertEquals("Sam R.", (list.adapter as AvailableShiftListAdapter).getItems()[6].otherWorkerClaimedName)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageWithoutRepeats() {
        open()
        // The user goes on scrolling while the next page loads (the stand-in answers afterwards).
        backend.state {
            // Scrolling to the last row of the first page starts the next-page load. The small
            // scroll back and the pauses let the end be reached again while that load is still
            // pending.
            list.scrollToPosition(9)
            pause(300)
            list.scrollBy(0, -10)
            pause(300)
        }
        // 15 is the total number of public shifts, so the list is complete at this point.
        waitUntil { ids().size >= 15 }
        // The extra pause gives a duplicate page request time to land before the ids are compared.
        pause(500)
        assertEquals(firstPage + listOf("pub-08", "pub-09", "pub-10", "pub-11", "pub-12"), ids())
        // Only later-page requests carry ExcludeShiftIds, so exactly one of them must have been
        // sent.
        assertEquals(1, backend.server.requests.count { it.startsWith("GET /api/v2/shifts?ExcludeShiftIds=") })
    }

    @Test
    fun privateNetworkWorkerSeesOnlyPrivateShiftsWithoutHourlyWageOrPublicFilters() {
        open("sam@example.com", "crew456")
        assertEquals(listOf("priv-01", "priv-02"), ids())
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // For this worker the hourly wage view is gone and the hourly rate view is shown in its
        // place.
        assertTrue(row.findViewById<View>(R.id.hourlyWageText).visibility == View.GONE && row.findViewById<View>(R.id.hourlyRateText).isShown)
        // Only the Location filter is offered, none of the public ones.
        assertEquals(listOf(LOCATION), filterBar.getFilterItems().map { it.type })
    }

    @Test
    fun tappingAShiftShowsItsDetail() {
        open()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The detail fragment receives the tapped shift's id as its "id" argument.
        waitUntil {
            (activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag") as? ShiftDetailFragment)
                ?.arguments?.getString("id") == "pub-01"
        }
    }

    /** The interactor's requests: first page, later pages, location and filters, refresh; and how answers become results. */
    @Test
    fun interactorPagingAndFilterRules() {
        // Each request is recorded with copies of its filter items, so it keeps their values from
        // call time even if the same items change later.
        class Request(val filters: List<FilterItem>, val page: Int, val exclude: List<String>, val location: String?)
        val requests = mutableListOf<Request>()
        val service = object : IAvailableShiftService {
            override fun getAvailableShifts(filterList: List<FilterItem>, pageIndex: Int, totalItems: Int, excludeShiftIds: List<String>, locationId: String?) {
                requests += Request(filterList.map { it.copy() }, pageIndex, excludeShiftIds, locationId)
            }
            /**
             * Never emits, so results reach the interactor only through the transformer fed below.
             */
            override fun availableShifts() = Observable.never<AvailableShiftServiceResult>()
        }
        val refresh = PublishSubject.create<Boolean>()
        // Delegates everything to DataRefreshCoordinator except the available-shifts refresh
        // stream, which the test pushes by hand.
        val coordinator = object : IDataRefreshCoordinator by DataRefreshCoordinator {
            override fun availableShiftsRefreshStream(): Observable<Boolean> = refresh
        }
        // Building the interactor sends the first request by itself, with no event needed.
        val interactor = AvailableShiftListInteractor(PublishSubject.create(), service, coordinator)
        // single() also proves that exactly one request was sent at construction.
        requests.single().run { assertTrue(page == 1 && exclude.isEmpty() && location == null && filters.isEmpty()) }

        // An answer offering locations puts one Location filter in front, once; failures of the first page fail the list.
        val locations = listOf(FilterLocation("l-west", "West End"), FilterLocation("l-down", "Downtown"))
        fun success() = AvailableShiftServiceResult.Success(listOf(), locations, 1, 0, false, null)
        val results = Observable.just(success(), success(), AvailableShiftServiceResult.Error(pageIndex = 1), AvailableShiftServiceResult.Error(pageIndex = 2))
            .compose(interactor.ServiceResultTransformer()).take(4).toList().blockingGet()
        // After the second success offers locations again, there is still one Location filter, not
        // two.
        assertEquals(listOf(LOCATION), (results[1] as AvailableShiftResult.LoadSuccess).filterItems.map { it.type })
        // An error on page 1 fails the whole list. An error on a later page fails only the extra
        // load.
        assertTrue(results[2] is AvailableShiftResult.LoadFailure && results[3] is AvailableShiftResult.InfiniteLoadFailure)

        // A chosen location names the filter and restarts at page 1 there, keeping the other filters.
        val match = FilterItem("Match availability", MATCH_AVAILABILITY, true)
        // Match availability is added to the interactor's current filters before the location
        // changes.
        interactor.eventToResult(AvailableShiftEvent.UpdateFilters(interactor.filters + match))
        assertEquals(1, (interactor.eventToResult(AvailableShiftEvent.ChangeLocation("l-west")) as AvailableShiftResult.InitiatedSearch).pageIndex)
        requests.last().run {
            assertTrue(page == 1 && exclude.isEmpty() && location == "l-west")
            // The location filter takes the chosen location's name, is marked selected, and is
            // placed ahead of Match availability.
            assertEquals(listOf(FilterItem("West End", LOCATION, true, true), match), filters)
        }

        // Later pages stay at the location and leave out the shifts shown.
        interactor.eventToResult(AvailableShiftEvent.AddItems(listOf(match), 2, 10, listOf("s1", "s2")))
        requests.last().run { assertTrue(page == 2 && exclude == listOf("s1", "s2") && location == "l-west") }

        // An automatic refresh starts again at page 1 with the chosen filters and location.
        refresh.onNext(true)
        // The refresh drops the exclusions and page number but keeps the location and the filter
        // list.
        requests.last().run {
            assertTrue(page == 1 && exclude.isEmpty() && location == "l-west")
            assertEquals(listOf(FilterItem("West End", LOCATION, true, true), match), filters)
        }
    }
}
