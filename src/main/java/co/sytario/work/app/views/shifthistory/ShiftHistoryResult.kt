/*
 * Defines the closed set of results that the presenter's resultToState turns into new state. The
 * data classes carry a payload, and the others are plain signals.
 */
package co.sytario.work.app.views.shifthistory

import com.coreyhorn.mvpiframework.MVIResult

/**
 * Because the class is sealed, adding a subclass requires a new branch in the presenter's
 * exhaustive when.
 */
sealed class ShiftHistoryResult: MVIResult() {

    class ShowYtd: ShiftHistoryResult()
    class ShowThirtyDays: ShiftHistoryResult()
    class ShowAllTime: ShiftHistoryResult()
    /**
     * url is carried but not read by the presenter's reducer.
     */
    data class ShowVensure(val url: String): ShiftHistoryResult()
    class ShowedSnackbar: ShiftHistoryResult()
    data class ShowPayment(val shiftId: String): ShiftHistoryResult()
    class Navigated: ShiftHistoryResult()
    data class LoadShiftHistorySuccess(val history: ShiftHistoryViewModel): ShiftHistoryResult()
    /**
     * history holds only the new page's payments, which the presenter appends to those already
     * loaded.
     */
    data class PageShiftHistorySuccess(val history: ShiftHistoryViewModel, val finishedPaging: Boolean): ShiftHistoryResult()
    class FetchDataInitiated: ShiftHistoryResult()
    data class LoadEarningsSuccess(val earnings: EarningsViewModel): ShiftHistoryResult()
    class LoadEarningsFailure: ShiftHistoryResult()
    class PageResults: ShiftHistoryResult()
    data class AccountTabActive(val tabActive: Boolean): ShiftHistoryResult()
    class LoadShiftHistoryFailure: ShiftHistoryResult()
    class PageShiftHistoryFailure: ShiftHistoryResult()
    class VensureTapped: ShiftHistoryResult()
    data class VensureError(val message: String): ShiftHistoryResult()
    class Error: ShiftHistoryResult()
    class SnackbarShown: ShiftHistoryResult()
}
