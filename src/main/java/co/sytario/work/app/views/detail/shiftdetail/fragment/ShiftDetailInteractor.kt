/*
 * Turns shift-detail screen events into results, while the shift service and several coordinator
 * streams push further results as their requests complete. The constructor subscribes to every
 * result stream, maps each through a transformer into ShiftDetailResult, and calls connect() only
 * after all of them are wired. eventToResult answers each event at once, often with an "attempted"
 * or loading result, and starts the matching request; the outcome arrives later through one of
 * those streams. The shiftId field is shared state: LoadShift sets it, and the claim and detail
 * transformers can overwrite it. Claim, drop, waitlist and refresh requests made before LoadShift
 * use its initial empty value.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.Network
import co.sytario.work.app.services.coordinators.ConnectivityCoordinator
import co.sytario.work.app.services.coordinators.DataRefreshCoordinator
import co.sytario.work.app.services.coordinators.IAuthenticationCoordinator
import co.sytario.work.app.services.coordinators.global.AccountRestrictionStatus
import co.sytario.work.app.services.coordinators.global.IGlobalCoordinator
import co.sytario.work.app.services.shiftdetail.AccountStatus
import co.sytario.work.app.services.shiftdetail.ShiftClaimResult
import co.sytario.work.app.services.shiftdetail.ShiftDetailService
import co.sytario.work.app.services.shiftdetail.ShiftDetailServiceResult
import co.sytario.work.app.services.shiftdetail.ShiftDropResult
import co.sytario.work.app.services.shiftdetail.ShiftWaitlistJoinResult
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailCoordinator
import co.sytario.work.app.views.detail.shiftdetail.toDetailViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.RetryType
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailResult

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

/**
 * flexStartDetails can be given by the caller and is replaced by each ChangeFlexStartTime event.
 * In this class only claimShift reads it, so a claim carries the last flex start option chosen.
 */
class ShiftDetailInteractor(
        events: Observable<ShiftDetailEvent>,
        globalCoordinator: IGlobalCoordinator?,
        authenticationCoordinator: IAuthenticationCoordinator?,
        private var flexStartDetails: FlexStartOptionViewModel? = null)
    : MVIInteractor<ShiftDetailEvent, ShiftDetailResult>(events) {

    /**
     * The request methods return nothing here. Their outcomes are read back through
     * shiftDetailResults() and shiftWaitlistJoinResults(), which init subscribes to.
     */
    private val shiftDetailService = ShiftDetailService(Network.retrofit)
    /**
     * Id of the shift that later claim, drop, waitlist and refresh requests target. It is set by
     * LoadShift and rewritten when a claim confirms or a detail load succeeds.
     */
    private var shiftId: String = ""

    /**
     * Each subscription is added to disposables, so its lifetime is tied to that container rather
     * than to any one request.
     */
    init {
        shiftDetailService.shiftDetailResults()
                .compose(ShiftDetailTransformer())
                .subscribe {
                    pushResult(it)
                }
                .disposeWith(disposables)

        ShiftDetailCoordinator.claimResults()
                .compose(ShiftClaimTransformer())
                .subscribe {
                    pushResult(it)
                }
                .disposeWith(disposables)

        // Waitlist outcomes from the coordinator and from this interactor's own service are
        // merged. Both sources are then mapped by the same transformer, whichever one reported the
        // join.
        ShiftDetailCoordinator.waitlistResults().mergeWith(shiftDetailService.shiftWaitlistJoinResults())
                .compose(JoinWaitlistTransformer())
                .subscribe {
                    pushResult(it)
                }
                .disposeWith(disposables)

        ShiftDetailCoordinator.dropResults()
                .compose(ShiftDropTransformer())
                .subscribe {
                    pushResult(it)
                }
                .disposeWith(disposables)

        // A null coordinator skips this subscription entirely. Every unauthorized response becomes
        // a ShowLogin result.
        authenticationCoordinator?.unauthorizedResponses()
                ?.map { ShiftDetailResult.ShowLogin() }
                ?.subscribe { pushResult(it) }
                ?.disposeWith(disposables)

        // As above, the account restriction stream is only followed when a global coordinator is
        // supplied.
        globalCoordinator?.accountRestrictionStream()
                ?.compose(AccountRestrictionTransformer())
                ?.subscribe { pushResult(it) }
                ?.disposeWith(disposables)

        ConnectivityCoordinator.connectivityStream()
                .map { ShiftDetailResult.ConnectivityChange(it) }
                .subscribe {
                    pushResult(it)
                }.disposeWith(disposables)

        // Called last so that every result stream is already subscribed when events start flowing.
        connect()
    }

    /**
     * For example, ClaimShift returns ShiftClaimAttempted at once. A later ClaimConfirmed on
     * claimResults() then becomes ShiftClaimSuccess through ShiftClaimTransformer.
     */
    override fun eventToResult(event: ShiftDetailEvent): ShiftDetailResult {
         return when (event) {
            is ShiftDetailEvent.LoadShift -> {
                // Stored before the request so that refresh, retry and the claim, drop and
                // waitlist actions all target this shift.
                shiftId = event.shiftId
                shiftDetailService.getShiftDetails(shiftId)
                ShiftDetailResult.ShiftLoading()
            }
            is ShiftDetailEvent.ViewDirections -> ShiftDetailResult.ShowDirections()
            is ShiftDetailEvent.ViewWebsite -> ShiftDetailResult.ShowWebsite()
            is ShiftDetailEvent.CallManager -> ShiftDetailResult.CallManager()
            is ShiftDetailEvent.CallLocation -> ShiftDetailResult.CallLocation()
            is ShiftDetailEvent.ChangeFlexStartTime -> {
                flexStartDetails = event.flexStartDetails
                ShiftDetailResult.ChangeFlexStartTime(event.flexStartDetails)
            }
            is ShiftDetailEvent.TakeBrandTraining -> ShiftDetailResult.ShowBrandTraining()
            is ShiftDetailEvent.ReviewBrandTraining -> ShiftDetailResult.ShowBrandTraining()
            is ShiftDetailEvent.ClaimShift -> claimShift()
            is ShiftDetailEvent.DropShift -> dropShift()
            is ShiftDetailEvent.JoinWaitlist -> joinWaitlist()
            is ShiftDetailEvent.BrandTrainingComplete -> {
                // Reloads the current shift with a second argument of true, as the drop path does,
                // unlike LoadShift and refresh.
                shiftDetailService.getShiftDetails(shiftId, true)
                ShiftDetailResult.ShiftLoading()
            }
            is ShiftDetailEvent.RefreshData -> { refresh() }
            is ShiftDetailEvent.TapRetry -> {
                // Each retry reuses the same helper as the original action, so a retry repeats the
                // request with the current shiftId and flexStartDetails.
                when (event.retryType) {
                    is RetryType.ClaimShift -> claimShift()
                    is RetryType.DropShift -> dropShift()
                    is RetryType.FetchShift -> refresh()
                    is RetryType.JoinWaitlist -> joinWaitlist()
                }
            }
            is ShiftDetailEvent.SwipeToRefresh -> refresh()
            is ShiftDetailEvent.Navigated -> ShiftDetailResult.Navigated()
            is ShiftDetailEvent.UploadDocument -> ShiftDetailResult.ShowUploadDocument()
        }
    }

    /**
     * The claim goes through ShiftDetailCoordinator rather than the service, so its outcome comes
     * back on claimResults().
     */
    private fun claimShift(): ShiftDetailResult.ShiftClaimAttempted {
        ShiftDetailCoordinator.claimShift(shiftId, flexStartDetails)
        return ShiftDetailResult.ShiftClaimAttempted()
    }

    /**
     * As with claims, the drop outcome comes back on ShiftDetailCoordinator.dropResults().
     */
    private fun dropShift(): ShiftDetailResult.ShiftDropAttempted {
        ShiftDetailCoordinator.dropShift(shiftId)
        return ShiftDetailResult.ShiftDropAttempted()
    }

    /**
     * Only the attempt is reported here. The outcome is read from
     * ShiftDetailCoordinator.waitlistResults() or the service's own waitlist results.
     */
    private fun joinWaitlist(): ShiftDetailResult.ShiftWaitlistJoinAttempted {
        shiftDetailService.joinWaitlist(shiftId)
        return ShiftDetailResult.ShiftWaitlistJoinAttempted()
    }

    /**
     * Reloads whatever shiftId holds now, which may be an id set by a transformer rather than the
     * one LoadShift gave.
     */
    private fun refresh(): ShiftDetailResult.ShiftLoading {
        shiftDetailService.getShiftDetails(shiftId)
        return ShiftDetailResult.ShiftLoading()
    }

    /**
     * It is an inner class because a confirmed claim writes the outer shiftId.
     */
    inner class ShiftClaimTransformer: ObservableTransformer<ShiftClaimResult, ShiftDetailResult> {
        override fun apply(upstream: Observable<ShiftClaimResult>): ObservableSource<ShiftDetailResult> {
            return upstream
                    .map {
                        when (it) {
                            is ShiftClaimResult.Error -> {
                                // Only the SHIFT_CLAIMED error type also notifies the coordinator,
                                // using the shift id carried by the error. Every Error still maps
                                // to a failure with its type.
                                if (it.errorType == ErrorType.SHIFT_CLAIMED) {
                                    ShiftDetailCoordinator.userClaimedAlreadyClaimedShift(it.shiftId)
                                }
                                ShiftDetailResult.ShiftClaimFailure(it.errorType)
                            }
                            is ShiftClaimResult.ClaimConflict -> ShiftDetailResult.ShiftClaimFailure(null)
                            is ShiftClaimResult.ClaimConfirmed -> {
                                // A confirmed claim asks the dashboard and the available shifts to
                                // refresh, since both can depend on claim state.
                                DataRefreshCoordinator.refreshDashboard()
                                DataRefreshCoordinator.refreshAvailableShifts()

                                // Content may be absent. Then shiftId falls back to the id in the
                                // result, and ShiftClaimSuccess carries a null model without
                                // notifying the coordinator.
                                val model = it.content?.toDetailViewModel()
                                if (model != null) {
                                    shiftId = model.id
                                    ShiftDetailCoordinator.changeShift(model)
                                } else {
                                    shiftId = it.shiftId
                                }
                                ShiftDetailResult.ShiftClaimSuccess(model)
                            }
                        }
                    }
        }
    }

    /**
     * It is an inner class because a confirmed drop reads the outer shiftId to reload the shift.
     */
    inner class ShiftDropTransformer: ObservableTransformer<ShiftDropResult, ShiftDetailResult> {
        override fun apply(upstream: Observable<ShiftDropResult>): ObservableSource<ShiftDetailResult> {
            return upstream
                    .map {
                        when (it) {
                            is ShiftDropResult.Error ->{
                                ShiftDetailResult.ShiftDropFailed()
                            }
                            is ShiftDropResult.DropConfirmed -> {
                                DataRefreshCoordinator.refreshDashboard()
                                DataRefreshCoordinator.refreshAvailableShifts()
                                // The shift is reloaded with true, and the new details come back
                                // through ShiftDetailTransformer as ShiftLoaded.
                                shiftDetailService.getShiftDetails(shiftId, true)
                                ShiftDetailResult.ShiftDropSuccess()
                            }
                        }
                    }
        }
    }

    /**
     * A nested, not inner, class because it uses no interactor state. It only maps the two
     * waitlist outcomes.
     */
    class JoinWaitlistTransformer: ObservableTransformer<ShiftWaitlistJoinResult, ShiftDetailResult> {
        override fun apply(upstream: Observable<ShiftWaitlistJoinResult>): ObservableSource<ShiftDetailResult> {
            return upstream
                    .map {
                        when (it) {
                            is ShiftWaitlistJoinResult.WaitlistJoinConfirmed -> {
                                ShiftDetailResult.ShiftWaitlistJoinSuccess()
                            }
                            is ShiftWaitlistJoinResult.Error -> {
                                ShiftDetailResult.ShiftWaitlistJoinFailure(it.errorType)
                            }
                        }
                    }
        }
    }

    /**
     * It is an inner class because it compares and writes the outer shiftId.
     */
    inner class ShiftDetailTransformer: ObservableTransformer<ShiftDetailServiceResult, ShiftDetailResult> {
        override fun apply(upstream: Observable<ShiftDetailServiceResult>): ObservableSource<ShiftDetailResult> {
            return upstream
                    .map {
                        when (it) {
                            is ShiftDetailServiceResult.Success -> {
                                val detailViewModel = it.shiftDetailResponse
                                        .content!!
                                        .toDetailViewModel()
                                // The coordinator is notified early only when the loaded id
                                // differs from the stored one.
                                if (shiftId != detailViewModel.id) {
                                    ShiftDetailCoordinator.changeShift(detailViewModel)
                                }
                                // shiftId adopts the loaded id, so later actions target the shift
                                // that is actually shown.
                                shiftId = detailViewModel.id

                                val global = it.shiftDetailResponse.global
                                // A present accountLock gives AccountStatus(true, reason). A
                                // missing global block or lock gives AccountStatus(false, null).
                                val accountStatus = global?.accountLock?.let {
                                    AccountStatus(
                                            true,
                                            it.reason
                                    )
                                } ?: AccountStatus(
                                        false,
                                        null
                                )
                                ShiftDetailCoordinator.changeShift(detailViewModel)
                                ShiftDetailResult.ShiftLoaded(detailViewModel, accountStatus)
                            }
                            is ShiftDetailServiceResult.Error -> {
                                // Load errors keep their error type, so the view can offer a
                                // FetchShift retry for them.
                                ShiftDetailResult.ShiftLoadError(it.errorType)
                            }
                        }
                    }
        }
    }

    /**
     * Any status other than Restricted maps to AccountUnrestricted. A Restricted status passes on
     * its end date and reason.
     */
    class AccountRestrictionTransformer: ObservableTransformer<AccountRestrictionStatus, ShiftDetailResult> {
        override fun apply(upstream: Observable<AccountRestrictionStatus>): ObservableSource<ShiftDetailResult> {
            return upstream
                    .map {
                        when (it) {
                            is AccountRestrictionStatus.Restricted -> {
                                ShiftDetailResult.AccountRestricted(
                                        it.endDate,
                                        it.reason
                                )
                            }
                            else -> {
                                ShiftDetailResult.AccountUnrestricted()
                            }
                        }
                    }
        }
    }
}
