/*
 * Relays tab changes and show or hide requests for shift detail, shift history and shift history
 * detail across the whole process. Each trigger method pushes onto a private subject, and the
 * matching stream method returns that subject directly. Nothing is debounced or filtered, so every
 * call reaches subscribers, including repeats of the same value.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

object MainPagerActivityCoordinator
    : IMainPagerActivityCoordinator
{
    // Both tab subjects are BehaviorSubjects, so a new subscriber at once gets the last tab index.
    // The request subjects below are PublishSubjects and deliver only to subscribers already
    // present.
    private val activeTabChanges = BehaviorSubject.create<Int>()
    private val activeTabMarked = BehaviorSubject.create<Int>()
    private val shiftDetailViewRequests = PublishSubject.create<String>()
    private val shiftDetailHideRequests = PublishSubject.create<String>()
    private val shiftHistoryDetailRequests = PublishSubject.create<String>()
    private val shiftHistoryRequests = PublishSubject.create<Any>()
    private val shiftHistoryHideRequests = PublishSubject.create<Any>()
    private val shiftHistoryDetailHideRequests = PublishSubject.create<String>()

    override fun setActiveTab(activeTab: Int) {
        // The change is emitted before the mark, so a subscriber to both sees the switch first.
        // markActiveTab updates only the marked stream and leaves the change stream at its old
        // value.
        activeTabChanges.onNext(activeTab)
        activeTabMarked.onNext(activeTab)
    }

    override fun activeTabChanges(): Observable<Int> {
        return activeTabChanges
    }

    override fun markActiveTab(activeTab: Int) {
        activeTabMarked.onNext(activeTab)
    }

    override fun activeTabMarked(): Observable<Int> {
        return activeTabMarked
    }

    override fun showShiftDetail(shiftId: String) {
        shiftDetailViewRequests.onNext(shiftId)
    }

    override fun showShiftDetailRequests(): Observable<String> {
        return shiftDetailViewRequests
    }

    override fun hideShiftDetail(shiftId: String) {
        shiftDetailHideRequests.onNext(shiftId)
    }

    override fun hideShiftDetailRequests(): Observable<String> {
        return shiftDetailHideRequests
    }

    override fun showShiftHistoryDetail(shiftId: String) {
        shiftHistoryDetailRequests.onNext(shiftId)
    }

    override fun showShiftHistoryDetailRequests(): Observable<String> {
        return shiftHistoryDetailRequests
    }

    override fun showShiftHistory() {
        shiftHistoryRequests.onNext(Any())
    }

    override fun showShiftHistoryRequests(): Observable<Any> {
        return shiftHistoryRequests
    }

    override fun hideShiftHistory() {
        shiftHistoryHideRequests.onNext(Any())
    }

    override fun hideShiftHistoryRequests(): Observable<Any> {
        return shiftHistoryHideRequests
    }

    override fun hideShiftHistoryDetail(shiftId: String) {
        shiftHistoryDetailHideRequests.onNext(shiftId)
    }

    override fun hideShiftHistoryDetailRequests(): Observable<String> {
        return shiftHistoryDetailHideRequests
    }
}
