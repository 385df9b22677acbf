/*
 * Defines the closed set of inputs the shift-detail screen sends through the MVI framework. Most
 * events carry no data; only LoadShift, ChangeFlexStartTime and TapRetry hold a payload.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import com.coreyhorn.mvpiframework.MVIEvent

/**
 * The plain classes compare by identity, so two ViewWebsite() events are never equal, while the
 * data classes compare by their payload.
 */
sealed class ShiftDetailEvent : MVIEvent() {
    data class LoadShift(val shiftId: String): ShiftDetailEvent()
    class ViewDirections: ShiftDetailEvent()
    class ViewWebsite: ShiftDetailEvent()
    class CallManager: ShiftDetailEvent()
    class CallLocation: ShiftDetailEvent()
    data class ChangeFlexStartTime(val flexStartDetails: FlexStartOptionViewModel): ShiftDetailEvent()
    class TakeBrandTraining: ShiftDetailEvent()
    class ReviewBrandTraining: ShiftDetailEvent()
    class ClaimShift: ShiftDetailEvent()
    class DropShift: ShiftDetailEvent()
    class JoinWaitlist: ShiftDetailEvent()
    class BrandTrainingComplete: ShiftDetailEvent()
    class RefreshData: ShiftDetailEvent()
    /**
     * With no argument, TapRetry holds a new RetryType.FetchShift.
     */
    data class TapRetry(val retryType: RetryType = RetryType.FetchShift()): ShiftDetailEvent()
    class SwipeToRefresh: ShiftDetailEvent()
    class UploadDocument: ShiftDetailEvent()
    class Navigated: ShiftDetailEvent()
}
