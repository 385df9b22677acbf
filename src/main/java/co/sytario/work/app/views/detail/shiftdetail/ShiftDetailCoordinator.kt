/*
 * Relays shift-detail events app-wide through RxJava PublishSubjects, with one subject per event
 * kind. Callers emit claim, drop and already-claimed attempts, shift changes, and claim, drop and
 * waitlist results through the push methods. Subscribers read each stream through the matching
 * accessor. A PublishSubject gives an item only to observers already subscribed when it is emitted
 * and replays nothing, so a subscriber must attach before the push it needs. The streams are
 * independent, and nothing orders one relative to another.
 */
package co.sytario.work.app.views.detail.shiftdetail

import co.sytario.work.app.services.shiftdetail.ShiftClaimResult
import co.sytario.work.app.services.shiftdetail.ShiftDropResult
import co.sytario.work.app.services.shiftdetail.ShiftWaitlistJoinResult
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionViewModel

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object ShiftDetailCoordinator {

    /**
     * Each attempt pairs the shift id with its flex-start choice, which is null when none was
     * given.
     */
    private val shiftClaimAttempts = PublishSubject.create<ShiftClaimAttemptModel>()
    private val shiftDropAttempts = PublishSubject.create<String>()

    private val shiftClaimResults = PublishSubject.create<ShiftClaimResult>()
    private val shiftDropResults = PublishSubject.create<ShiftDropResult>()
    private val shiftWaitlistResults = PublishSubject.create<ShiftWaitlistJoinResult>()

    private val userClaimedShiftAlreadyClaimedAttempts = PublishSubject.create<String>()

    private val shiftChanges = PublishSubject.create<ShiftDetailViewModel>()

    /**
     * Returning the subject typed as Observable keeps subscribers from emitting through it.
     */
    fun shiftClaimAttempts() = shiftClaimAttempts as Observable<ShiftClaimAttemptModel>
    fun shiftDropAttempts() = shiftDropAttempts as Observable<String>

    fun changeShift(shift: ShiftDetailViewModel) {
        shiftChanges.onNext(shift)
    }
    fun shiftChanges() = shiftChanges as Observable<ShiftDetailViewModel>


    fun userClaimedAlreadyClaimedShiftAttempts() = userClaimedShiftAlreadyClaimedAttempts as Observable<String>

    fun claimShift(id: String, flexStartDetails: FlexStartOptionViewModel?) {
        shiftClaimAttempts.onNext(ShiftClaimAttemptModel(id, flexStartDetails))
    }
    fun userClaimedAlreadyClaimedShift(id: String) {
        userClaimedShiftAlreadyClaimedAttempts.onNext(id)
    }
    fun dropShift(id: String) {
        shiftDropAttempts.onNext(id)
    }

    fun pushClaimResult(claimResult: ShiftClaimResult) {
        shiftClaimResults.onNext(claimResult)
    }
    fun claimResults() = shiftClaimResults as Observable<ShiftClaimResult>

    fun pushDropResult(dropResult: ShiftDropResult) {
        shiftDropResults.onNext(dropResult)
    }
    fun dropResults() = shiftDropResults as Observable<ShiftDropResult>

    fun pushWaitlistResult(waitlistJoinResult: ShiftWaitlistJoinResult) {
        shiftWaitlistResults.onNext(waitlistJoinResult)
    }
    fun waitlistResults() = shiftWaitlistResults as Observable<ShiftWaitlistJoinResult>
}
