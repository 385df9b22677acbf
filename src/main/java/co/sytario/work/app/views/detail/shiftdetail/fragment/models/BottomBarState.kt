/*
 * Closed set of bottom bar modes; all cases are fieldless plain classes, so matching relies on
 * `is` checks rather than equality.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

sealed class BottomBarState {
    class None : BottomBarState()

    class ClaimShift : BottomBarState()

    class ClaimAndReviewTraining: BottomBarState()

    class DropAndCompleteTraining: BottomBarState()

    class DropAndReviewTraining: BottomBarState()

    class Drop : BottomBarState()

    class JoinWaitlist : BottomBarState()

    class UploadDocument : BottomBarState()
}
