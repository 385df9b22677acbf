/*
 * Turns user events from the available-shift list into results and starts shift searches through
 * the shift service, whose replies arrive later on a separate stream. eventToResult answers each
 * event at once: events that start a search call the service, then call the refresh coordinator,
 * then return InitiatedSearch. ServiceResultTransformer later maps the service's successes and
 * errors into load results, which init pushes on the main thread. Both paths share the mutable
 * filters, filterLocations and locationId fields. init subscribes to the service, then asks for an
 * unfiltered first page, then follows the refresh stream, and calls connect last.
 */
package co.sytario.work.app.views.availableshiftlist

import co.sytario.work.app.extensions.merge
import co.sytario.work.app.services.coordinators.IDataRefreshCoordinator
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.shifts.AvailableShiftServiceResult
import co.sytario.work.app.services.shifts.FilterLocation
import co.sytario.work.app.services.shifts.IAvailableShiftService
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftEvent
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftResult
import co.sytario.work.app.views.availableshiftlist.models.toAvailableShiftItem
import co.sytario.work.app.views.availableshiftlist.models.toViewModel
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

class AvailableShiftListInteractor(
    events: Observable<AvailableShiftEvent>,
    private val availableShiftService: IAvailableShiftService,
    private val refreshCoordinator: IDataRefreshCoordinator
) : MVIInteractor<AvailableShiftEvent, AvailableShiftResult>(events) {

    /**
     * Sent with every search, but only freshSearch sets it; paging through AddItems therefore
     * reuses whatever location the last fresh search stored, which is null until then.
     */
    private var locationId: String? = null

    /**
     * Replaced by ChangeFilters, UpdateFilters and any fresh search given a non-null list, and
     * given a LOCATION item at the front by the success mapping when the service offers locations.
     */
    var filters = mutableListOf<FilterItem>()
    /**
     * Replaced on every successful reply, even with null; ChangeLocation looks up the chosen id
     * here, so a success carrying that id must have arrived first.
     */
    var filterLocations: List<FilterLocation>? = null

    override fun eventToResult(event: AvailableShiftEvent): AvailableShiftResult {
        return when (event) {
            is AvailableShiftEvent.TapShift -> {
                // Navigation is started here directly; the result only tells the presenter, which
                // leaves its state unchanged for it.
                MainPagerActivityCoordinator.showShiftDetail(event.shiftId)
                AvailableShiftResult.NavigateToDetail(event.shiftId)
            }
            is AvailableShiftEvent.AddItems -> {
                // A paging request uses the event's own filters, page, count and exclusions, but
                // the stored location.
                availableShiftService.getAvailableShifts(
                    filterList = event.filterList,
                    pageIndex = event.pageIndex,
                    totalItems = event.itemCount,
                    excludeShiftIds = event.excludeShiftIds,
                    locationId = locationId
                )
                // Every search request in this class, here and in freshSearch, is followed by this
                // call to the refresh coordinator.
                refreshCoordinator.doNotRefreshAvailableShifts()

                // Returned before the service answers; the shifts themselves come later through
                // ServiceResultTransformer.
                AvailableShiftResult.InitiatedSearch(
                    pageIndex = event.pageIndex,
                    filterList = event.filterList
                )
            }
            is AvailableShiftEvent.Navigated -> AvailableShiftResult.Navigated()
            is AvailableShiftEvent.SwipeToRefresh -> {
                // A refresh keeps the current location and runs again from page 1.
                freshSearch(event.filterList, locationId)
            }
            is AvailableShiftEvent.SnackbarShown -> AvailableShiftResult.SnackbarShown()
            is AvailableShiftEvent.TapSnackbarRetry -> {
                freshSearch(event.filterList, locationId)
            }
            is AvailableShiftEvent.ChangeFilters -> {
                filters = event.filters.toMutableList()

                freshSearch(event.filters, locationId)
            }
            is AvailableShiftEvent.ChangeLocation -> {
                // Both lookups throw NullPointerException if no success has stored locations or if
                // the id is not among them.
                val name =
                    filterLocations!!.firstOrNull { it.id == event.locationId }!!.name
                // Show the chosen location's name on the location filter
                val updated = filters.map {
                    // Only items of type "LOCATION" change; every other filter passes through as
                    // the same object.
                    when (it.type) {
                        "LOCATION" -> it.copy(displayValue = name, isSelected = true)
                        else -> it
                    }
                }

                // freshSearch stores the updated list as the filters and replaces the stored
                // location with event.locationId.
                freshSearch(updated.toMutableList(), event.locationId)
            }
            is AvailableShiftEvent.UpdateFilters -> {
                // Only stores the filters and reports them; unlike ChangeFilters, no search is
                // started.
                filters = event.filters.toMutableList()

                AvailableShiftResult.UpdatedFilters(event.filters)
            }
        }
    }

    /**
     * A null filterList keeps the stored filters and sends them to the service. Every fresh
     * search starts at page 1 with no limit value and no exclusions.
     */
    private fun freshSearch(filterList: List<FilterItem>?, locationId: String?): AvailableShiftResult {
        if (filterList != null) {
            this.filters = filterList.toMutableList()
        }
        // Stored before the request so that later AddItems pages ask for the same location.
        this.locationId = locationId

        availableShiftService.getAvailableShifts(
            filterList = filterList ?: filters,
            pageIndex = 1,
            totalItems = 0,
            excludeShiftIds = listOf(),
            locationId = locationId
        )
        refreshCoordinator.doNotRefreshAvailableShifts()

        // A null filterList is passed on as null, so the presenter keeps the filters it already
        // shows.
        return AvailableShiftResult.InitiatedSearch(1, filterList)
    }

    inner class ServiceResultTransformer : ObservableTransformer<AvailableShiftServiceResult, AvailableShiftResult> {
        override fun apply(upstream: Observable<AvailableShiftServiceResult>): ObservableSource<AvailableShiftResult> {
            // publish shares one upstream subscription between the error and success branches, so
            // each service result is routed by its type without subscribing to the service twice.
            return upstream.publish { shared ->
                merge(
                    shared.ofType(AvailableShiftServiceResult.Error::class.java).map {
                        when {
                            // An error on page index 1 or below fails the whole list. Any other page fails
                            // only the infinite-scroll load.
                            it.pageIndex <= 1 -> AvailableShiftResult.LoadFailure(it.error)
                            else -> AvailableShiftResult.InfiniteLoadFailure(it.error)
                        }
                    },
                    shared.ofType(AvailableShiftServiceResult.Success::class.java).map {
                        // Add a location filter in front when locations are offered and none exists yet
                        if (!it.filterLocations.isNullOrEmpty()) {
                            val locationFilter = filters.firstOrNull {
                                it.type == "LOCATION"
                            }

                            val location = FilterItem("Location", "LOCATION", false, true)
                            // The item is added only when no LOCATION filter exists, so repeated
                            // successes add it at most once. Because the stored field changes
                            // here, later events see the new item.
                            if (locationFilter == null) {
                                filters = (listOf(location) + filters).toMutableList()
                            }
                        }

                        filterLocations = it.filterLocations

                        // filterItems is the stored list after any insertion, not the list that
                        // was sent with the request.
                        AvailableShiftResult.LoadSuccess(
                            shiftList = it.shiftList.map { it.toAvailableShiftItem() },
                            filterItems = filters,
                            filterLocations = it.filterLocations?.map { filterLocation -> filterLocation.toViewModel(it.locationId) },
                            pageIndex = it.pageIndex,
                            itemCount = it.totalItems,
                            isPrivate = it.isPrivate
                        )
                    }
                )
            }
        }
    }

    init {
        // Results are moved to the main thread before pushResult hands them to the framework.
        availableShiftService.availableShifts()
            .compose(ServiceResultTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                pushResult(it)
            } disposeWith disposables

        // First load: page 1 with no filters and no location. Unlike freshSearch, it neither calls
        // the refresh coordinator nor pushes an InitiatedSearch.
        availableShiftService.getAvailableShifts(
            filterList = emptyList(),
            pageIndex = 1,
            totalItems = 0,
            excludeShiftIds = emptyList(),
            locationId = null
        )

        // distinctUntilChanged passes only changes of the flag; for example, true, true, false
        // gives one fresh search followed by one LoadNotNecessary.
        refreshCoordinator.availableShiftsRefreshStream()
            .distinctUntilChanged()
            .map {
                return@map when {
                    it -> {
                        // A null list keeps the stored filters, and the current location is kept
                        // as well.
                        freshSearch(null, locationId)
                    }
                    else -> AvailableShiftResult.LoadNotNecessary()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) } disposeWith disposables

        // Called once both subscriptions and the first request are in place.
        connect()
    }
}
