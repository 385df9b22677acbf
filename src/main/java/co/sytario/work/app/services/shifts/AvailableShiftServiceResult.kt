/*
 * Outcome of fetching one page of available shifts, with the shifts, filter locations, page index,
 * total count, privacy flag and location id.
 */
package co.sytario.work.app.services.shifts

sealed class AvailableShiftServiceResult {
    data class Success(
        val shiftList: List<AvailableShift>,
        val filterLocations: List<FilterLocation>?,
        val pageIndex: Int,
        val totalItems: Int,
        val isPrivate: Boolean,
        val locationId:String?
    ) : AvailableShiftServiceResult()
    /**
     * The page index is kept even on failure, and the message may be omitted.
     */
    data class Error(val error: String = "", val pageIndex: Int) : AvailableShiftServiceResult()
}
