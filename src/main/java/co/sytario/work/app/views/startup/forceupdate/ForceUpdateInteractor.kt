/*
 * Converts user events and service-reported update requirements into ForceUpdateResults for the
 * presenter. Requirements arrive on the service's forceUpdateResults stream, are mapped by
 * ForceUpdateRequirementTransformer and are pushed on the main thread. Events go through
 * eventToResult once connect has run. The subscription is set up before the first
 * isForceUpdateRequired call, and each ReevaluateConditionsMet repeats that call, so every check
 * reports through the same subscription.
 */
package co.sytario.work.app.views.startup.forceupdate

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.startup.ForceUpdateService
import co.sytario.work.app.services.startup.ForceUpdateService.ForceUpdateRequirement
import co.sytario.work.app.views.startup.models.ForceUpdateEvent
import co.sytario.work.app.views.startup.models.ForceUpdateResult
import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

class ForceUpdateInteractor(
    events: Observable<ForceUpdateEvent>,
    private val forceUpdateService: ForceUpdateService
) : MVIInteractor<ForceUpdateEvent, ForceUpdateResult>(events) {
    /**
     * Maps each requirement one to one: HardForce, SoftForce and None become the matching result.
     */
    class ForceUpdateRequirementTransformer : ObservableTransformer<ForceUpdateRequirement, ForceUpdateResult> {
        override fun apply(upstream: Observable<ForceUpdateRequirement>): ObservableSource<ForceUpdateResult> {
            return upstream.map {
                when (it) {
                    is ForceUpdateRequirement.HardForce -> ForceUpdateResult.HardForceRequired()
                    is ForceUpdateRequirement.SoftForce -> ForceUpdateResult.SoftForceRequired()
                    is ForceUpdateRequirement.None -> ForceUpdateResult.NoForceRequired()
                }
            }
        }
    }

    init {
        forceUpdateService.forceUpdateResults()
            .compose(ForceUpdateRequirementTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { pushResult(it) }
            .disposeWith(disposables)

        // Runs after the subscription above is in place. Its return is not used, and the outcome
        // is read from forceUpdateResults instead.
        forceUpdateService.isForceUpdateRequired()
        connect()
    }

    override fun eventToResult(event: ForceUpdateEvent): ForceUpdateResult {
        return when (event) {
            is ForceUpdateEvent.AcceptUpgrade -> ForceUpdateResult.UpgradeAccepted()
            is ForceUpdateEvent.DismissUpgrade -> {
                // Records on the global coordinator that the soft prompt was seen. If there is no
                // coordinator, the flag is skipped and the dialog still closes.
                Services.globalCoordinator?.seenSoftForce = true
                ForceUpdateResult.DialogDismissed()
            }
            is ForceUpdateEvent.CloseApplication -> ForceUpdateResult.ApplicationClosed()
            is ForceUpdateEvent.ReevaluateConditionsMet -> {
                // The new check reports later through forceUpdateResults. In the meantime,
                // EvaluationInProgress resets the screen to idle.
                forceUpdateService.isForceUpdateRequired()
                ForceUpdateResult.EvaluationInProgress()
            }
        }
    }
}
