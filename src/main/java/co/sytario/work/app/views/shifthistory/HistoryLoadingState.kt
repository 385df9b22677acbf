/*
 * Shift history load states; every variant carries a history value alongside its status, including
 * loading and error states.
 */
package co.sytario.work.app.views.shifthistory

sealed class HistoryLoadingState {
    /**
     * Nullable in general, but Loaded and LoadedAdditionalResults override it as non-null, so
     * checking the variant first yields a non-null history.
     */
    abstract val history: ShiftHistoryViewModel?

    data class HistoryLoading(override val history: ShiftHistoryViewModel?) : HistoryLoadingState()
    data class Loaded(override val history: ShiftHistoryViewModel) : HistoryLoadingState()
    data class Error(override val history: ShiftHistoryViewModel?) : HistoryLoadingState()
    data class PageError(override val history: ShiftHistoryViewModel?) : HistoryLoadingState()
    data class LoadingAdditionalResults(override val history: ShiftHistoryViewModel?) : HistoryLoadingState()
    data class LoadedAdditionalResults(override val history: ShiftHistoryViewModel) : HistoryLoadingState()
}
