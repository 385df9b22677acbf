/*
 * Shows the paged list of available shifts in an MVI loop. Swipe refresh, filter and location
 * changes, snackbar retries, row taps and scroll page requests are pushed into events. The
 * presenter answers with AvailableShiftState, which renderState splits into navigation,
 * list/loading and snackbar handling, and it also switches paging on or off. Scroll page requests
 * pass through a debounced subject before reaching events. The adapter items, page index, filters
 * and the public-filter flag are saved in onSaveInstanceState and read back in onCreate and
 * onViewCreated. onCreate must build the scroll listener before onViewCreated attaches it.
 */
package co.sytario.work.app.views.availableshiftlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.utilities.EndlessRecyclerViewScrollListener
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftEvent
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftResult
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftState
import co.sytario.work.app.views.availableshiftlist.models.FilterLocationViewModel
import co.sytario.work.app.views.availableshiftlist.models.LoadingState
import co.sytario.work.app.views.availableshiftlist.models.NavigationState
import co.sytario.work.app.views.availableshiftlist.models.SnackbarState
import co.sytario.work.app.views.custom.Selection
import co.sytario.work.app.views.custom.SingleSelectBottomSheet
import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.snackbar.Snackbar
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.fragment_available_shift_list.*
import kotlinx.android.synthetic.main.fragment_available_shift_list.view.*
import java.util.concurrent.TimeUnit

const val KEY_LOCATION_REQUEST = 999666

class AvailableShiftListFragment: MVIFragment<AvailableShiftEvent, AvailableShiftResult, AvailableShiftState>(), AvailableShiftListAdapter.AvailableShiftClickListener{

    companion object {
        const val KEY_FILTERS_STATE = "key_filters_state"
        const val KEY_FILTERS_INITIATED = "key_filters_initiated"
    }

    override var lifecycleOwner: LifecycleOwner = this

    /**
     * Set in onViewCreated. The snackbar setup and the empty-state texts in handleShiftState read
     * from it.
     */
    private lateinit var res: Resources

    /**
     * The cache for the location bottom sheet. It is only replaced by a loaded state that carries
     * a non-empty list.
     */
    private var possibleLocations: List<FilterLocationViewModel>? = null

    private val KEY_RECYCLERVIEW_STATE = "key_recyclerview_state"

    /**
     * Lazy, so on a restore it is first created in onCreate, when setItems refills it.
     */
    private val availableShiftListAdapter: AvailableShiftListAdapter by lazy {
        AvailableShiftListAdapter(itemClickListener = this, showTopBorder = false)
    }
    private var linearLayoutManager = LinearLayoutManager(activity)
    private lateinit var endlessScrollListener: EndlessRecyclerViewScrollListener

    private lateinit var errorSnackbar: Snackbar

    /**
     * Keeps scroll page requests apart from other events so they alone can be debounced.
     */
    private val pageRequests = PublishSubject.create<AvailableShiftEvent.AddItems>()

    /**
     * Holds the filters written to the saved state. It is refreshed on every render and by
     * addPublicFilters.
     */
    private var filtersToSave: List<FilterItem> = mutableListOf()
    /**
     * Ensures the public filters are added only once. It is saved and restored, so they are not
     * added again after recreation.
     */
    private var areFiltersInitiated = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_available_shift_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        endlessScrollListener = object: EndlessRecyclerViewScrollListener(linearLayoutManager){
            // The current filter bar items are read at request time, so each new page uses the
            // filters active then.
            override fun onLoadMore(pageIndex: Int, totalItemsCount: Int, excludeShiftIds: List<String>, view: RecyclerView?) {
                pageRequests.onNext(
                    AvailableShiftEvent.AddItems(
                        horizontalFilterBar.getFilterItems(),
                        pageIndex,
                        totalItemsCount,
                        excludeShiftIds
                    )
                )
            }
        }
        // On restore the adapter gets the saved rows, and the listener gets the page index, count
        // and ids so the next page continues after them.
        if (savedInstanceState != null){
            val item = savedInstanceState.getParcelable(KEY_RECYCLERVIEW_STATE) as RecyclerViewState
            availableShiftListAdapter.setItems(item.availableShifts)
            endlessScrollListener.setState(item.pageIndex, item.availableShifts.size, item.availableShifts.map { it.shiftId })
            areFiltersInitiated = savedInstanceState.getBoolean(KEY_FILTERS_INITIATED)
        } else {
            // Only on a fresh start (no saved state), every entry in this shared preferences file
            // is cleared.
            context?.getSharedPreferences("key_notification_shared_prefs", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        res = Resources(view.context)
        availableShiftList.run {
            adapter = availableShiftListAdapter
            layoutManager = linearLayoutManager
            addOnScrollListener(endlessScrollListener)
        }
        // Built once per view. Retry sends the filters active at the moment of the tap.
        errorSnackbar = Snackbar.make(availableShiftCoordinatorLayout, res.string.couldNotLoadShiftList, Snackbar.LENGTH_LONG)
            .setAction(res.string.retry) { events.onNext(AvailableShiftEvent.TapSnackbarRetry(horizontalFilterBar.getFilterItems())) }
            .setActionTextColor(res.color.floPinkLight)
        errorSnackbar.view.setBackgroundColor(res.color.black80)

        // Saved filters are put back on the bar here, not in onCreate, because the bar is part of
        // the view.
        savedInstanceState?.run {
            val savedFilters = getParcelableArrayList<FilterItem>(KEY_FILTERS_STATE)
            view.horizontalFilterBar.setFilterItems(savedFilters.toMutableSet())
        }
    }

    override fun setupViewBindings(view: View) {
        // Requests less than 100ms apart collapse into the last one: three onLoadMore calls 30ms
        // apart send one AddItems, 100ms after the third.
        pageRequests.debounce(100, TimeUnit.MILLISECONDS).subscribe {
            events.onNext(it)
        }.disposeWith(disposables)

        view.swipeRefreshLayout.setOnRefreshListener {
            events.onNext(AvailableShiftEvent.SwipeToRefresh(view.horizontalFilterBar.getFilterItems()))
        }

        // The empty state has its own refresh gesture, so a list with no shifts, or one that
        // failed to load, can still be reloaded with the current filters.
        view.emptyState.setOnRefreshListener {
            events.onNext(AvailableShiftEvent.SwipeToRefresh(view.horizontalFilterBar.getFilterItems()))
        }

        view.horizontalFilterBar.filterChanges().subscribe {
            events.onNext(AvailableShiftEvent.ChangeFilters(it))
        }.disposeWith(disposables)

        // Each cached location becomes a Selection that keeps its selected flag, so the sheet
        // opens showing the current choice.
        view.horizontalFilterBar.multiChoiceSelections().subscribe {
            val selections = possibleLocations?.map {
                Selection(
                    displayName = it.name,
                    id = it.id,
                    isSelected = it.isSelected
                )
            }
            val bottomSheet = SingleSelectBottomSheet.newInstance("Locations", ArrayList(selections!!))
            // Request code KEY_LOCATION_REQUEST must match the check in onActivityResult, which turns the chosen
            // selection into a ChangeLocation event.
            bottomSheet.setTargetFragment(this, KEY_LOCATION_REQUEST)
            // The sheet is shown only when a fragment manager is available.
            fragmentManager?.let {
                bottomSheet.show(it, "hmm")
            }
        }.disposeWith(disposables)
    }

    /**
     * Called from the adapter. Navigation happens later, when the state returns
     * ShowDetailActivity.
     */
    override fun onAvailableShiftItemClick(shiftId: String) {
        events.onNext(AvailableShiftEvent.TapShift(shiftId))
    }

    override fun initialState(): AvailableShiftState {
        return AvailableShiftState.loading()
    }

    override fun presenterProvider(): AvailableShiftListPresenter {
        // Scoped to this fragment through ViewModelProviders, so the presenter outlives
        // configuration changes.
        return ViewModelProviders.of(this).get(AvailableShiftListPresenter::class.java)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the current page and a copy of the adapter's rows, which onCreate reads back.
        outState.putParcelable(KEY_RECYCLERVIEW_STATE,
            RecyclerViewState(
                endlessScrollListener.currentPage,
                ArrayList(availableShiftListAdapter.getItems())
            )
        )
        outState.putParcelableArrayList(KEY_FILTERS_STATE, ArrayList(filtersToSave))
        outState.putBoolean(KEY_FILTERS_INITIATED, areFiltersInitiated)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the location bottom sheet
        if (requestCode == KEY_LOCATION_REQUEST && resultCode == Activity.RESULT_OK) {
            // The chosen Selection arrives under "key_selection", and only its id is sent on.
            val selection = data?.extras?.getParcelable<Selection>("key_selection")
            events.onNext(AvailableShiftEvent.ChangeLocation(selection!!.id))
        }
    }

    /**
     * Navigation is handled first, then the list and the snackbar. The filters are cached on every
     * render so a later save holds the latest ones.
     */
    override fun renderState(view: View, state: AvailableShiftState) {
        handleNavigationState(state.navigationState)
        handleShiftState(view, state)
        handleSnackbarState(state.snackbarState)
        endlessScrollListener.togglePaging(state.shouldPage)
        filtersToSave = state.filters
    }

    private fun handleShiftState(view: View, state: AvailableShiftState) {
        when (state.loadingState) {
            is LoadingState.LoadingInitialResults -> {
                // Both loading kinds dismiss any open error snackbar and show the progress bar.
                errorSnackbar.dismiss()
                view.progressBar.visibility = View.VISIBLE
            }
            is LoadingState.LoadingScrolledResults -> {
                errorSnackbar.dismiss()
                view.progressBar.visibility = View.VISIBLE
            }
            is LoadingState.Error -> {
                // On error the empty state is shown, so it offers its own refresh, and both
                // refresh spinners stop.
                view.swipeRefreshLayout.isRefreshing = false
                view.emptyState.isRefreshing = false
                view.emptyState.visibility = View.VISIBLE
                view.progressBar.visibility = View.GONE
            }
            is LoadingState.LoadedInitialResults -> {
                if (state.possibleLocations?.isNullOrEmpty() == false) {
                    possibleLocations = state.possibleLocations
                }
                // When isPrivateOnly is null, both the public filters and the adapter's
                // private-only flag are left untouched.
                view.horizontalFilterBar.setFilterItems(state.filters.toMutableSet())
                state.isPrivateOnly?.let { isPrivateOnly ->
                    if (!areFiltersInitiated && !isPrivateOnly) {
                        addPublicFilters(state.filters.toMutableSet())
                    }
                    availableShiftListAdapter.updatePrivateOnly(isPrivateOnly)
                }
                view.progressBar.visibility = View.GONE
                view.swipeRefreshLayout.isRefreshing = false
                if (state.shiftList.isNotEmpty()) {
                    // The scroll listener is reset with the new ids before the adapter takes the
                    // new list.
                    endlessScrollListener.resetState(state.shiftList.map { it.shiftId })
                    availableShiftListAdapter.setItems(state.shiftList)
                    view.emptyState.isRefreshing = false
                    view.swipeRefreshLayout.visibility = View.VISIBLE
                    view.emptyState.visibility = View.GONE
                } else {
                    // The empty message depends on whether the bar has active filters: one
                    // suggests removing filters, the other points to notification settings.
                    if (horizontalFilterBar.hasActiveFilters()) {
                        view.emptyStateHeaderText.text = res.string.noMatchingShiftsAvailable
                        view.emptyStateDescriptionText.text = res.string.tryRemovingFilters
                    } else {
                        view.emptyStateHeaderText.text = res.string.noShiftsAvailable
                        view.emptyStateDescriptionText.text =
                            res.string.pleaseMakeSureYourNotificationSettings
                    }
                    view.emptyState.isRefreshing = false
                    view.emptyState.visibility = View.VISIBLE
                }
            }
            is LoadingState.LoadedScrolledResults -> {
                view.swipeRefreshLayout.isRefreshing = false
                // The scroll listener gets the ids of the whole list, while the adapter only
                // appends the new page, once: a later render of this state finds it appended.
                endlessScrollListener.setItemIds(state.shiftList.map { it.shiftId })
                // With 20 rows shown and 30 in the state, the 10 appended items are added.
                // Rendering the same state again finds 30 against 30 and adds nothing.
                if (availableShiftListAdapter.getItems().size < state.shiftList.size) {
                    availableShiftListAdapter.addItems(state.appendedShiftList)
                }
                view.progressBar.visibility = View.GONE
            }
            is LoadingState.InfiniteScrollError -> {
                // A failed page only stops the spinners and leaves the shown rows as they are.
                view.swipeRefreshLayout.isRefreshing = false
                view.emptyState.isRefreshing = false
                view.progressBar.visibility = View.GONE
            }
        }
    }

    private fun handleNavigationState(navState: NavigationState) {
        // Any state other than None is acknowledged with Navigated so later renders do not act on
        // it again. Only ShowDetailActivity opens a screen.
        if (navState !is NavigationState.None) {
            if (navState is NavigationState.ShowDetailActivity) {
                MainPagerActivityCoordinator.showShiftDetail(navState.shiftId)
            }
            events.onNext(AvailableShiftEvent.Navigated())
        }
    }

    /**
     * Adds two unselected filters with fixed ids, sends them to the presenter, caches them for
     * saving, shows them on the bar and marks the filters as initiated.
     */
    private fun addPublicFilters(currentFilterItems: MutableSet<FilterItem>) {
        val includeFill = getString(R.string.include_filled)
        currentFilterItems += FilterItem(includeFill, "INCLUDE_FILLED", isSelected = false)
        val matchAvail = getString(R.string.match_availability)
        currentFilterItems += FilterItem(matchAvail, "MATCH_AVAILABILITY", isSelected = false)
        events.onNext(AvailableShiftEvent.UpdateFilters(currentFilterItems.toList()))
        filtersToSave = currentFilterItems.toList()
        horizontalFilterBar.setFilterItems(currentFilterItems)
        areFiltersInitiated = true
    }

    private fun handleSnackbarState(snackbarState: SnackbarState) {
        when (snackbarState) {
            is SnackbarState.None -> {
                // No op
            }
            is SnackbarState.ShowSnackbar -> {
                // While the fragment is not visible to the user, nothing is shown and
                // SnackbarShown is not sent.
                if (userVisibleHint) {
                    errorSnackbar.show()
                    events.onNext(AvailableShiftEvent.SnackbarShown())
                }
            }
        }
    }

    /**
     * Resolves the strings and colours once from the view's context, which avoids repeated lookups
     * during renders.
     */
    class Resources(context: Context) {
        val string = Strings(context)
        val color = Colors(context)

        class Strings(context: Context) {
            val couldNotLoadShiftList = context.getString(R.string.could_not_load_shift_list)
            val retry = context.getString(R.string.retry)
            val noMatchingShiftsAvailable = context.getString(R.string.no_matching_shifts_available)
            val tryRemovingFilters = context.getString(R.string.try_removing_filters)
            val noShiftsAvailable = context.getString(R.string.no_shifts_available)
            val pleaseMakeSureYourNotificationSettings = context.getString(R.string.please_make_sure_your_notification_settings)
        }

        class Colors(context: Context) {
            val black80 = ContextCompat.getColor(context, R.color.black80)
            val floPinkLight = ContextCompat.getColor(context, R.color.floPinkLight)
        }
    }

}
