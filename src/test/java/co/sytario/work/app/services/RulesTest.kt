/*
 * Checks the date helpers, the mapping from error names to types, and the RemoteConfig XML
 * defaults. Robolectric supplies the Android resources the defaults are read from. Every assertion
 * uses fixed inputs, never the current time.
 */
package co.sytario.work.app.services

import co.sytario.work.app.extensions.addDays
import co.sytario.work.app.extensions.advanceToDaysEnd
import co.sytario.work.app.extensions.getDateFromString
import co.sytario.work.app.extensions.isSameDay
import co.sytario.work.app.extensions.isWithinHoursOf
import co.sytario.work.app.extensions.revertToMidnight
import co.sytario.work.app.services.startup.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun dateRules() {
        // The parsed date plus twelve hours in milliseconds.
        val noon = "03/10/2024".getDateFromString().apply { time += 12 * 3600000L }
        // Together these fix the window's ends: 47 hours ahead is inside 48 hours, while exactly
        // 48 hours behind is not.
        assertTrue(noon.isWithinHoursOf(Date(noon.time + 47 * 3600000L), 48))
        assertFalse(noon.isWithinHoursOf(Date(noon.time - 48 * 3600000L), 48))
        assertTrue(noon.isSameDay(noon.revertToMidnight()))
        assertFalse(noon.isSameDay(noon.addDays(1)))
        // 2024-03-10 is a daylight-saving day in some zones: the day still ends at 23:59:59.
        val end = Calendar.getInstance().apply { time = noon.advanceToDaysEnd() }
        assertEquals(listOf(23, 59, 59), listOf(end[Calendar.HOUR_OF_DAY], end[Calendar.MINUTE], end[Calendar.SECOND]))
        // The 10th plus 21 days lands on the 31st of the same month, across the clock change.
        assertEquals(31, Calendar.getInstance().apply { time = noon.addDays(21) }[Calendar.DAY_OF_MONTH])
    }

    @Test
    fun errorNamesMapToTheirTypes() {
        // The null name is dropped and the unknown name maps to DEFAULT, so four messages give
        // three types.
        val messages = listOf(
            Message("taken", "SHIFT_CLAIMED"),
            Message("no name", null),
            Message("onboarding", "MUST_COMPLETE_ONBOARDING"),
            Message("other", "SOMETHING_NEW")
        )
        assertEquals(
            listOf(ErrorType.SHIFT_CLAIMED, ErrorType.MUST_COMPLETE_ONBOARDING, ErrorType.DEFAULT),
            messages.getErrorTypes()
        )
        // getFirstError gives the first mapped type, and null when no message has a name.
        assertEquals(ErrorType.SHIFT_CLAIMED, messages.getFirstError())
        // A null list yields null, not an empty list.
        assertNull((null as List<Message>?).getErrorTypes())
        assertNull(listOf(Message("no name", null)).getFirstError())
    }

    @Test
    fun remoteConfigReadsTheXmlDefaults() {
        RemoteConfig.setDefaults(RuntimeEnvironment.getApplication())
        // The default base URL points at a localhost port and ends with a slash, because paths
        // such as v1/authentication/login are appended to it.
        assertTrue(RemoteConfig.getString(RemoteConfig.MPI_URL).matches(Regex("http://localhost:\\d+/.*/")))
        assertEquals("", RemoteConfig.getString("no_such_key"))
        // A string that is not a boolean reads as false rather than throwing.
        assertFalse(RemoteConfig.getBoolean(RemoteConfig.MPI_URL))
        assertTrue(RemoteConfig.get().all { it.second.isNotEmpty() })
    }
}
