/*
 * Outcome of one shift-history page request; both cases echo the requested index and pageSize.
 */
package co.sytario.work.app.services.account

sealed class ShiftHistoryServiceResult {
    data class Success(val content: ShiftHistoryListResponse, val index: Int, val pageSize: Int): ShiftHistoryServiceResult()
    data class Error(val index: Int, val pageSize: Int): ShiftHistoryServiceResult()
}
