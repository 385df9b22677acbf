/*
 * Turns screen events into results. LoadShift and Refresh each start a fetch and at once yield a
 * loading result, while the fetched shift arrives later and separately through the service's
 * result stream. Connectivity changes are forwarded as results too. Both stream subscriptions are
 * set up in init before connect() is called, and they are released through disposables. The stored
 * shift id is shared between the two event branches so that Refresh fetches the same shift again.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

import co.sytario.work.app.services.Network
import co.sytario.work.app.services.coordinators.ConnectivityCoordinator
import co.sytario.work.app.services.shiftdetail.ShiftDetailService
import co.sytario.work.app.services.shiftdetail.ShiftDetailServiceResult
import co.sytario.work.app.views.detail.shiftdetail.toHistoryViewModel

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith

import io.reactivex.Observable

class ShiftHistoryDetailInteractor(events: Observable<HistoryDetailEvent>) : MVIInteractor<HistoryDetailEvent, HistoryDetailResult>(events) {
    private val shiftDetailService = ShiftDetailService(Network.retrofit)

    /**
     * Set only by LoadShift; a Refresh that arrives first requests details with this initial
     * value.
     */
    private var shiftId: String = ""

    init {
        ConnectivityCoordinator.connectivityStream()
                .map { HistoryDetailResult.ConnectivityChange(it) }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        shiftDetailService.shiftDetailResults()
                .map { serviceResult ->
                    if (serviceResult is ShiftDetailServiceResult.Success) {
                        // content is asserted non-null, so a Success result with null content
                        // throws inside this map.
                        HistoryDetailResult.ShiftLoaded(serviceResult.shiftDetailResponse.content!!.toHistoryViewModel())
                    }
                    else {
                        // Any service result other than Success becomes a load error, with no
                        // detail passed on.
                        HistoryDetailResult.ShiftLoadError()
                    }
                }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        connect()
    }

    override fun eventToResult(event: HistoryDetailEvent): HistoryDetailResult = when (event) {
        is HistoryDetailEvent.LoadShift -> {
            shiftId = event.shiftId
            // The fetched shift does not come back from this call; it arrives through the
            // shiftDetailResults subscription in init.
            shiftDetailService.getShiftDetails(shiftId)
            HistoryDetailResult.ShiftLoading()
        }
        is HistoryDetailEvent.Refresh -> {
            shiftDetailService.getShiftDetails(shiftId)
            HistoryDetailResult.Refreshing()
        }
    }
}
