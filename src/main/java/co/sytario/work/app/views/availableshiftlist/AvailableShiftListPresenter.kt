/*
 * Builds the interactor for the available-shift list and folds each of its results into a new,
 * copied screen state. provideInteractor logs each event and hands the event stream to an
 * interactor backed by a network shift service and the shared refresh coordinator. resultToState
 * copies the previous state and changes only the fields a result affects: loading state, filters,
 * the shift pages, navigation and the snackbar.
 */
package co.sytario.work.app.views.availableshiftlist

import co.sytario.work.app.services.Network
import co.sytario.work.app.services.coordinators.DataRefreshCoordinator
import co.sytario.work.app.services.shifts.available.AvailableShiftService
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftEvent
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftListItem
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftResult
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftState
import co.sytario.work.app.views.availableshiftlist.models.LoadingState
import co.sytario.work.app.views.availableshiftlist.models.NavigationState
import co.sytario.work.app.views.availableshiftlist.models.SnackbarState
import co.sytario.work.app.views.availableshiftlist.models.logEvent
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.Observable

class AvailableShiftListPresenter : MVIViewModel<AvailableShiftEvent, AvailableShiftResult, AvailableShiftState>() {
    override fun provideInteractor(events: Observable<AvailableShiftEvent>): MVIInteractor<AvailableShiftEvent, AvailableShiftResult> {
        // This separate subscription only logs each event; the interactor receives the same
        // stream.
        events.doOnNext { logEvent(it) }.subscribe()

        return AvailableShiftListInteractor(events, AvailableShiftService(Network.retrofit), DataRefreshCoordinator)
    }

    override fun resultToState(previousState: AvailableShiftState, result: AvailableShiftResult): AvailableShiftState {
        return when (result) {
            is AvailableShiftResult.InitiatedSearch -> {
                previousState.copy(
                    loadingState = when {
                        // Any page other than 1 counts as scrolling, so only page 1 shows the
                        // initial-loading state.
                        result.pageIndex != 1 -> LoadingState.LoadingScrolledResults()
                        else -> LoadingState.LoadingInitialResults()
                    },
                    filters = result.filterList ?: previousState.filters
                )
            }
            is AvailableShiftResult.UpdatedFilters -> {
                previousState.copy(
                    filters = result.filters
                )
            }
            is AvailableShiftResult.LoadSuccess -> when {
                // Later pages append. For example, 20 shown plus a page of 15 gives 30 in
                // shiftList, with appendedShiftList holding just the 15.
                result.pageIndex > 1 -> {
                    // A new list is built instead of adding to previousState.shiftList, so the
                    // previous state's list is left unchanged.
                    val updatedShifts = mutableListOf<AvailableShiftListItem>().apply {
                        addAll(previousState.shiftList)
                        addAll(result.shiftList)
                    }

                    // Filters and possibleLocations stay as they were; only a first-page success
                    // replaces them.
                    previousState.copy(
                        shiftList = updatedShifts,
                        appendedShiftList = result.shiftList,
                        loadingState = LoadingState.LoadedScrolledResults(),
                        pageIndex = result.pageIndex,
                        totalItems = result.itemCount,
                        isPrivateOnly = result.isPrivate
                    )
                }
                else -> previousState.copy(
                    shiftList = result.shiftList.toMutableList(),
                    appendedShiftList = emptyList(),
                    filters = result.filterItems,
                    possibleLocations = result.filterLocations,
                    loadingState = LoadingState.LoadedInitialResults(),
                    pageIndex = result.pageIndex,
                    totalItems = result.itemCount,
                    isPrivateOnly = result.isPrivate
                )
            }
            is AvailableShiftResult.NavigateToDetail -> previousState
            is AvailableShiftResult.Navigated -> {
                // Clears navigation once the view reports that it has navigated.
                previousState.copy(
                    navigationState = NavigationState.None()
                )
            }
            is AvailableShiftResult.SnackbarShown -> {
                // Resets the snackbar after it is shown, so the same error does not show it again.
                previousState.copy(snackbarState = SnackbarState.None())
            }
            is AvailableShiftResult.LoadNotNecessary -> previousState.copy()
            is AvailableShiftResult.InfiniteLoadFailure -> {
                // A failed scroll page keeps the shifts already loaded; only the loading state
                // marks the error.
                previousState.copy(snackbarState = SnackbarState.ShowSnackbar(), loadingState = LoadingState.InfiniteScrollError())
            }
            is AvailableShiftResult.LoadFailure -> {
                // The interactor answers a retry tap with a fresh search from page 1.
                previousState.copy(snackbarState = SnackbarState.ShowSnackbar(), loadingState = LoadingState.Error())
            }
        }
    }
}
