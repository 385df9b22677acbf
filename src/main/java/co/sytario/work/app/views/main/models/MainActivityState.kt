/*
 * Holds the whole main screen's state as one immutable MVIState value: the selected tab, dialog,
 * announcement, fragment visibility and shift, plus flags for going back, the connectivity alert
 * and navigation.
 */
package co.sytario.work.app.views.main.models

import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel

import com.coreyhorn.mvpiframework.MVIState

data class MainActivityState(val tabNavigationState: TabNavigationState,
                             val dialogState: DialogState,
                             val announcementState: AnnouncementState,
                             val fragmentVisibilityState: FragmentVisibilityState,
                             val shift: ShiftDetailViewModel?,
                             val goBack: Boolean = false,
                             val connectivityAlertVisible: Boolean = false,
                             val navigationState: NavigationState = NavigationState.None()) : MVIState()
{
    companion object
    {
        // Starts on the dashboard tab with nothing shown and no shift, so goBack and
        // connectivityAlertVisible stay false and navigation stays None.
        fun initial() = MainActivityState(TabNavigationState.DashboardTab(), DialogState.None(), AnnouncementState.Hidden(), FragmentVisibilityState.Hidden(), null)
    }
}
