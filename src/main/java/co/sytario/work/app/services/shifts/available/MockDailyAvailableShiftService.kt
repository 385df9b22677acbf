/*
 * Stands in for the daily shift service by emitting a fixed list of 20 shifts for whatever date is
 * asked. The work runs synchronously on the caller's thread, and the result goes to the shared
 * PublishSubject, so subscribe first. The showOnlyMatches flag only decides whether half of the
 * list is swapped for matching shifts. It never emits Error.
 */
package co.sytario.work.app.services.shifts.available

import co.sytario.work.app.services.shared.ShiftTag
import co.sytario.work.app.services.shifts.AvailableShift
import co.sytario.work.app.services.shifts.DailyAvailableShiftServiceResult
import co.sytario.work.app.services.shifts.IDailyAvailableShiftService
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MockDailyAvailableShiftService : IDailyAvailableShiftService {
    private val dailyAvailableShiftResults: PublishSubject<DailyAvailableShiftServiceResult> = PublishSubject.create()

    override fun dailyAvailableShifts(): Observable<DailyAvailableShiftServiceResult> = dailyAvailableShiftResults

    /**
     * Fixed paging values are passed in, so every title reads "page 1".
     */
    override fun getDailyAvailableShifts(date: Date, showOnlyMatches: Boolean) = getPopulatedList(date, showOnlyMatches, 1, 10, listOf())

    private fun getPopulatedList(date: Date, showOnlyMatches: Boolean, pageIndex: Int, totalItems: Int, excludeShiftIds: List<String>) {
        val array = ArrayList<AvailableShift>()
        // Each of the 10 passes adds two shifts. With showOnlyMatches, all 20 are matching shifts.
        // Without it, 10 non-matching and 10 matching shifts alternate.
        for (i in 1..10) {
            if (!showOnlyMatches) {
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
                    listOf(ShiftTag("MATCH", "MATCH"), ShiftTag("GREAT_FIRST_SHIFT", "GREAT FIRST SHIFT"), ShiftTag("GROUP", "GROUP - 19/20 FILLED")),
                    null))
            } else {
                array.add(getMockMatchingShift(pageIndex))
            }
                array.add(getMockMatchingShift(pageIndex))
        }

        // The input date is echoed unchanged in the Success.
        dailyAvailableShiftResults.onNext(DailyAvailableShiftServiceResult.Success(date, array))
    }

    private fun getMockMatchingShift(pageIndex: Int): AvailableShift {
        // A new object is built on each call, but all of them share the same id and contents.
        return AvailableShift("dummyShiftId",
                "Good Luck Giver (page $pageIndex)",
                "Gluecksklee",
                "https://upload.wikimedia.org/wikipedia/commons/b/bc/Gluecksklee_%28transparent_background%29.png",
                "Charlottesville",
                0.7,
                10.00,
                70.00,
                getISO8601DateFromString("2018-03-10T16:00:00Z"),
                getISO8601DateFromString("2018-03-10T22:00:00Z"),
                true,
                listOf(ShiftTag("MATCH", "MATCH"), ShiftTag("GREAT_FIRST_SHIFT", "GREAT FIRST SHIFT"), ShiftTag("GROUP", "GROUP - 19/20 FILLED")),
                null)
    }

    private fun getISO8601DateFromString(value: String): Date {
        // Parses offsets written as "-04:00" or "Z". Unparseable input falls back to the current
        // time.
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
}
