/*
 * Sealed set of the user and lifecycle events the dashboard sends through the MVI framework; the
 * date-bearing events carry the day they act on, and the tap events carry a shift id.
 */
package co.sytario.work.app.views.dashboard.models

import com.coreyhorn.mvpiframework.MVIEvent
import java.util.Date

sealed class DashboardEvent : MVIEvent() {
    class Navigated : DashboardEvent()
    /**
     * A data class, so two taps on the same shift id compare equal.
     */
    data class TapClaimedShift(val shiftId: String) : DashboardEvent()
    data class TapAvailableShift(val shiftId: String) : DashboardEvent()
    data class TryLoad(val date: Date) : DashboardEvent()
    data class TapRetry(val date: Date) : DashboardEvent()
    data class SwipeToRefresh(val date: Date) : DashboardEvent()
    data class SelectDate(val date: Date) : DashboardEvent()
    /**
     * These carry no payload and are plain classes, so each instance is distinct.
     */
    class ViewAll : DashboardEvent()
    class ViewUpcoming : DashboardEvent()
    class TapClaimShiftsCard : DashboardEvent()
    class SnackbarShown : DashboardEvent()
}
