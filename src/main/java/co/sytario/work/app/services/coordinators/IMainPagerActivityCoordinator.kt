/*
 * Contract for pager navigation. Each action method publishes a request, and its paired stream
 * delivers that request to subscribers. Tabs have two streams, one for switching and one for
 * marking, so setActiveTab and markActiveTab reach different streams.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable

interface IMainPagerActivityCoordinator
{
    fun setActiveTab(activeTab: Int)
    fun markActiveTab(activeTab: Int)

    fun activeTabChanges(): Observable<Int>
    fun activeTabMarked(): Observable<Int>

    fun showShiftDetail(shiftId: String)
    fun showShiftDetailRequests(): Observable<String>

    fun hideShiftDetail(shiftId: String)
    fun hideShiftDetailRequests(): Observable<String>

    fun showShiftHistoryDetail(shiftId: String)
    fun showShiftHistoryDetailRequests(): Observable<String>
    
    fun showShiftHistory()
    fun showShiftHistoryRequests(): Observable<Any>

    fun hideShiftHistory()
    fun hideShiftHistoryRequests(): Observable<Any>

    fun hideShiftHistoryDetail(shiftId: String)
    fun hideShiftHistoryDetailRequests(): Observable<String>
}
