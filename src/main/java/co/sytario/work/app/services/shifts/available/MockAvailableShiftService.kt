/*
 * Stands in for the network shift service by building fixed shift lists in memory. Results are
 * emitted on the shared PublishSubject synchronously, on the caller's thread, inside
 * getAvailableShifts(). A subscriber must therefore be attached before the call. Only the two
 * filter flags and the paging numbers affect the output, and every emitted Success has no filter
 * locations, is not private-only and has a null location id.
 */
package co.sytario.work.app.services.shifts.available

import co.sytario.work.app.services.shared.ShiftTag
import co.sytario.work.app.services.shifts.AvailableShift
import co.sytario.work.app.services.shifts.AvailableShiftServiceResult
import co.sytario.work.app.services.shifts.IAvailableShiftService
import co.sytario.work.app.views.availableshiftlist.FilterItem
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MockAvailableShiftService : IAvailableShiftService {

    private val serviceResults: PublishSubject<AvailableShiftServiceResult> = PublishSubject.create()

    override fun availableShifts(): Observable<AvailableShiftServiceResult> = serviceResults

    /**
     * The X pattern accepts both "-04:00" and "Z" offsets. If parsing fails, it prints the trace
     * and falls back to the current time instead of throwing.
     */
    private fun getISO8601DateFromString(value: String): Date {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
        val date: Date
        try {
            date = dateFormat.parse(value)
        } catch (e: ParseException) {
            e.printStackTrace()
            return Date()
        }

        return date
    }



    override fun getAvailableShifts(
        filterItems: List<FilterItem>,
        pageIndex: Int,
        totalItems: Int,
        excludeShiftIds: List<String>,
        locationId: String?) {

        // These are the same filter rules as the network service: the type must match and the item
        // must be selected.
        val showOnlyMatches = filterItems.firstOrNull { it.type == "MATCH_AVAILABILITY" && it.isSelected } != null
        val showFilled = filterItems.firstOrNull { it.type == "INCLUDE_FILLED" && it.isSelected } != null

        getPopulatedList(showOnlyMatches, showFilled, pageIndex, totalItems, excludeShiftIds)

    }

    private fun getPopulatedList(showOnlyMatches: Boolean, showFilled: Boolean, pageIndex: Int, totalItems: Int, excludeShiftIds: List<String>) {
        val array = ArrayList<AvailableShift>()
        // Each of the 10 passes adds one or two optional shifts plus one matching shift. Neither
        // flag gives 20 items, one flag gives 30, and both give 30. With matches selected and a
        // totalItems of 20, Success reports 50.
        for (i in 1..10) {
            if (showOnlyMatches) {
                // The title embeds the page index, so a consumer can see which page a row came
                // from.
                array.add(AvailableShift(
                    "dummyShiftId",
                    "Researcher (page $pageIndex)",
                    "Wikipedia",
                    "https://upload.wikimedia.org/wikipedia/commons/6/63/Wikipedia-logo.png",
                    "Richmond",
                    0.4,
                    10.00,
                    80.00,
                    getISO8601DateFromString("2018-03-10T15:00:00-04:00"),
                    getISO8601DateFromString("2018-03-10T23:00:00-04:00"),
                    false,
                    listOf(ShiftTag("MATCH", "MATCH"), ShiftTag("GREAT_FIRST_SHIFT", "GREAT FIRST SHIFT"), ShiftTag("GROUP", "GROUP"), ShiftTag("EXTRA", "EXTRA")),
                    null))
            }

            // A filled shift adds the FILLED tag and a non-null final argument that the other mock
            // shifts leave null.
            if (showFilled) {
                array.add(AvailableShift(
                        "dummyShiftId",
                        "Researcher (page $pageIndex)",
                        "Wikipedia",
                        "https://upload.wikimedia.org/wikipedia/commons/6/63/Wikipedia-logo.png",
                        "Richmond",
                        0.4,
                        10.00,
                        80.00,
                        getISO8601DateFromString("2018-03-10T15:00:00-04:00"),
                        getISO8601DateFromString("2018-03-10T23:00:00-04:00"),
                        false,
                        listOf(ShiftTag("MATCH", "MATCH"), ShiftTag("GREAT_FIRST_SHIFT", "GREAT FIRST SHIFT"), ShiftTag("GROUP", "GROUP"), ShiftTag("EXTRA", "EXTRA"), ShiftTag("FILLED", "FILLED")), "Sam P."))
            } else {
                // Without the filled flag, this slot gets a second matching shift instead.
                array.add(getMockMatchingShift(pageIndex))
            }
            array.add(getMockMatchingShift(pageIndex))
        }

        // The running total is the caller's count plus the items built here.
        serviceResults.onNext(AvailableShiftServiceResult.Success(array, listOf(), pageIndex, totalItems + array.size, false, null))
    }

    private fun getEmptyList() {
        // Emits an empty first page with zero totals.
        serviceResults.onNext(AvailableShiftServiceResult.Success(ArrayList(), listOf(), 0, 0, false, null))
    }

    private fun getMockMatchingShift(pageIndex: Int): AvailableShift {
        // Every mock shift, including the ones built inline above, shares the id "dummyShiftId",
        // so consumers that key by id see duplicates.
        return AvailableShift("dummyShiftId", "Good Luck Giver (page $pageIndex)",
                "Gluecksklee", "https://upload.wikimedia.org/wikipedia/commons/b/bc/Gluecksklee_%28transparent_background%29.png",
                "Charlottesville",
                0.7,
                10.00,
                70.00,
                getISO8601DateFromString("2018-03-10T16:00:00Z"),
                getISO8601DateFromString("2018-03-10T22:00:00Z"),
                true,
                listOf(ShiftTag("MATCH", "MATCH"), ShiftTag("GREAT_FIRST_SHIFT", "GREAT FIRST SHIFT"), ShiftTag("GROUP", "GROUP"), ShiftTag("EXTRA", "EXTRA")),
                null)
    }
}
