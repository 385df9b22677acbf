/*
 * Drives the shift history screen end to end under Robolectric, against the local server that the
 * Backend rule runs. Each test signs in, opens MainActivity's Account tab and taps its Earnings
 * row, then waits for the ShiftHistoryFragment under the "main_child_fragment_tag" tag. The View
 * extensions turn the RecyclerView's adapter items into plain labels and its earnings header into
 * one joined line, so the assertions compare simple strings. restartBackend replaces the server
 * with one seeded from the sample JSON, optionally with new payments for worker w1. It must run
 * before openHistory, so the screen's first load reads the new data.
 */
package co.sytario.work.app.views.shifthistory

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.account.AccountFragment
import co.sytario.work.app.views.detail.shifthistorydetail.ShiftHistoryDetailFragment
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.pause
import co.sytario.work.app.waitUntil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.io.File
import java.text.NumberFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShiftHistoryTest {

    @get:Rule
    val backend = Backend()

    private lateinit var activity: MainActivity

    /** Restarts the stand-in on its port with the sample data, [payments] replacing w1's when given. */
    private fun restartBackend(payments: JsonArray? = null) {
        // The new server keeps the old port, so the app's requests still reach a server after the
        // swap.
        val port = backend.server.port
        backend.server.stop()
        val data = JsonParser.parseString(File("stubs/backend/sample-data.json").readText()).asJsonObject
        // Only the first worker entry gets the new payments; the rest of the sample data stays
        // exactly as read from the file.
        payments?.let { data["workers"].asJsonArray[0].asJsonObject.add("payments", it) }
        backend.server = BackendServer(data, port).also { it.start() }
    }

    /**
     * Builds one payment in the JSON shape the server reads, given either an ISO date or a daysAgo
     * count; the shiftId is "id-" plus the name, so names should differ within one list.
     */
    private fun payment(name: String, total: Double, date: String? = null, daysAgo: Int? = null, pending: Boolean = false) = JsonObject().apply {
        addProperty("shiftId", "id-$name"); addProperty("name", name); addProperty("description", "Harbor Market")
        date?.let { addProperty("date", it) }; daysAgo?.let { addProperty("daysAgo", it) }
        addProperty("total", total); addProperty("status", "COMPLETE"); addProperty("pending", pending)
    }

    /** Opens the Account tab, then the history through its Earnings row (the device has no Play Store). */
    private fun openHistory(beforeOpening: () -> Unit = {}): View {
        backend.signIn()
        activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.get(RuntimeEnvironment.getApplication(), 2)).setup().get()
        var account: View? = null
        // Captures the Account fragment's view as soon as it exists; its Earnings row is tapped
        // below.
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().firstOrNull()?.view?.also { account = it } != null }
        // Declared before the tap, so any attempt to bind to the in-app review service with this
        // action is refused.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        // Runs once the Account screen is up but before the tap, so a test can change the backend
        // just before the history makes its first request.
        beforeOpening()
        account!!.findViewById<View>(R.id.accountActivity).performClick()
        var history: View? = null
        // The history takes the tagged child fragment's place; the wait ends once that fragment
        // has a view.
        waitUntil { (activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag") as? ShiftHistoryFragment)?.view?.also { history = it } != null }
        return history!!
    }

    private fun View.list() = findViewById<RecyclerView>(R.id.rcyHistory)

    /** The list's rows below the earnings header: "Pending", month headers and payment names. */
    private fun View.rows() = (list().adapter as ShiftHistoryAdapter).getItems().map {
        when (it) {
            is ShiftHistoryItem.PendingHeader -> "Pending"
            is ShiftHistoryItem.TextHeader -> it.text
            is ShiftHistoryItem.ShiftPayment -> it.paymentItem.name
            else -> it.toString()
        }
    }

    /** The list's row at [position], scrolled into view. */
    private fun View.row(position: Int): View {
        // Only laid-out rows have view holders; idling the main looper lets the RecyclerView bind
        // the row first, and the !! fails the test if it is still missing.
        list().scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.header(): String {
        val row = row(0)
        // The three texts are joined with spaces, so $90.00 over 30 days reads "$90 00 Earnings in
        // the last 30 days": the decimal separator is in neither text view.
        return listOf(R.id.earningsDollarsText, R.id.earningsCentsText, R.id.earningsDescriptorText)
            .joinToString(" ") { row.findViewById<TextView>(it).text }
    }

    /**
     * Returns null while no snackbar is showing inside this view.
     */
    private fun View.snackbar() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)

    @Test
    fun historyShowsEarningsPendingAndPaidShiftsNewestFirstAndOpensADetail() {
        val view = openHistory()
        // The sample data gives 12 rows: "Pending", one pending shift, then five month headers,
        // each followed by one paid shift. The "$" check also waits for the earnings figure to be
        // filled in.
        waitUntil { view.rows().size == 12 && view.header().startsWith("$") }
        assertEquals("$90 00 Earnings in the last 30 days", view.header())
        val rows = view.rows()
        assertEquals(listOf("Pending", "Prep Cook"), rows.take(2))
        // Each paid shift under its month's header, newest first.
        assertEquals(listOf("Line Cook", "Cashier", "Stocker", "Barista", "Dishwasher"), rows.drop(2).filterIndexed { i, _ -> i % 2 == 1 })
        // After the pending pair, every even position must be a three-letter month and a
        // four-digit year; five matches means each paid shift sits under its own month.
        assertEquals(5, rows.drop(2).filterIndexed { i, _ -> i % 2 == 0 }.filter { Regex("[A-Z][a-z]{2} \\d{4}").matches(it) }.size)
        // The last payment date is the newest paid one.
        val history = ViewModelProviders.of(activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag")!!)
            .get(ShiftHistoryPresenter::class.java).states().value!!.historyLoadingState.history!!
        // Compared in whole seconds, so a millisecond difference between the server's Date and the
        // parsed value does not fail the test; the expected date is read from live server state.
        assertEquals(backend.state { workers.getValue("w1").payments.filter { !it.pending }.maxOf { it.date }.time / 1000 }, history.lastPaymentDate!!.time / 1000)

        // The adapter position is one more than the index in rows(), because position 0 is the
        // earnings header, which rows() leaves out.
        view.row(rows.indexOf("Line Cook") + 1).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag") is ShiftHistoryDetailFragment }
        // The detail fragment receives the tapped shift's id in its arguments under "id".
        assertEquals("past-01", activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag")!!.requireArguments().getString("id"))
    }

    @Test
    fun historyPagesAndRefreshes() {
        // 55 payments of 10.0, dated 3, 6, … 165 days back: five more than the first page of 50,
        // so the last five arrive only through a second request.
        restartBackend(JsonArray().apply { (1..55).forEach { add(payment("Shift $it", 10.0, daysAgo = it * 3)) } })
        val view = openHistory()
        waitUntil { view.rows().count { it.startsWith("Shift ") } == 50 && view.header().startsWith("$") }
        // A header tab draws the first page again; then the user goes on scrolling while the next page loads.
        view.row(0).findViewById<View>(R.id.ytdRadioButton).performClick()
        waitUntil { view.header().endsWith("year to date") }
        backend.state {
            // Scrolling to the last item and then 10 pixels back up gives two scroll events near
            // the end; the request count below shows that only one page-two load was started.
            view.list().scrollToPosition(view.list().adapter!!.itemCount - 1)
            shadowOf(Looper.getMainLooper()).idle()
            view.list().scrollBy(0, -10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitUntil { view.rows().count { it.startsWith("Shift ") } == 55 }
        // Gives any duplicate page request time to reach the server before the rows and requests
        // are counted.
        pause(500)
        assertEquals("Shift 55", view.rows().last())
        // The second page is asked for from index 50, and exactly once.
        assertEquals(1, backend.server.requests.count { it.startsWith("GET /api/v1/shifts/history?StartIndex=50&") })

        // The new payment is dated now and put first in w1's list, so after a refresh it sorts
        // above every older shift.
        backend.state {
            (workers.getValue("w1").payments as MutableList).add(0,
                stubs.backend.Payment("new", "Greeter", "", java.util.Date(), 25.0, "COMPLETE", false))
        }
        val before = view.header()
        // SwipeRefreshLayout keeps its listener in a private field; calling onRefresh on it
        // directly does what a pull gesture would, without any touch events.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(view.findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The first page again, with the new payment on top and in the 30-day figure.
        waitUntil { view.rows().getOrNull(1) == "Greeter" && view.header() != before }
        // After the refresh the list holds a single page again: the new payment plus 49 older
        // shifts make 50, not all 56.
        assertEquals(50, view.rows().count { it.startsWith("Shift ") || it == "Greeter" })
    }

    @Test
    fun payrollButtonOpensThePayrollPageOnceOrShowsTheServersMessage() {
        val view = openHistory()
        waitUntil { view.rows().isNotEmpty() }
        // The payroll button sits in the earnings header at adapter position 0.
        view.row(0).findViewById<View>(R.id.paychexButton).performClick()
        var started: Intent? = null
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        // The first tap opens the payroll URL from remote config as a VIEW intent.
        assertEquals(listOf(Intent.ACTION_VIEW, RemoteConfig.getString("s_paychex_url")), listOf(started!!.action, started!!.dataString))

        // With no payroll URL on the worker record, the same tap is expected to show the message
        // instead of opening a page.
        backend.state { workers.getValue("w1").peoUrl = null }
        view.row(0).findViewById<View>(R.id.paychexButton).performClick()
        waitUntil { view.snackbar()?.text == "Your payroll account isn't set up yet." }
        // Only the history answered its tap: the Account tab underneath opened nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun failedLoadShowsRetryWhichLoadsTheHistoryAndBackLeavesIt() {
        // The server is stopped before the tap, so the history's first load fails and the error
        // snackbar appears.
        val view = openHistory { backend.server.stop() }
        waitUntil { view.snackbar()?.text == "Oh no! Something went wrong." }
        // restartBackend makes a new server, so the user is signed in again before the snackbar's
        // action is tapped.
        restartBackend()
        backend.signIn()
        // The snackbar's action button asks for the history again; the 12 rows show that this load
        // succeeded.
        view.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitUntil { view.rows().size == 12 }

        // The toolbar's back arrow leaves the history.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // Leaving removes the tagged child fragment entirely, rather than replacing it with
        // another one.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag") == null }
    }

    @Test
    fun earningsPeriodSwitchAndMonthGrouping() {
        // Five paid payments spread over four months, plus one pending payment older than all of
        // them.
        restartBackend(JsonArray().apply {
            add(payment("Recent", 40.0, daysAgo = 2))
            add(payment("Mid March", 55.25, "2024-03-20T12:00:00Z"))
            add(payment("Early March", 60.0, "2024-03-05T12:00:00Z"))
            add(payment("February", 30.5, "2024-02-11T12:00:00Z"))
            add(payment("Old pending", 20.0, "2023-11-15T12:00:00Z", pending = true))
            add(payment("December", 100.0, "2023-12-30T12:00:00Z"))
        })
        val view = openHistory()
        // 11 rows: "Pending" and its payment, then four month headers and the five paid payments.
        waitUntil { view.rows().size == 11 && view.header().startsWith("$") }
        // Pending first whatever its date; then one header per month, newest first.
        val recentMonth = java.text.SimpleDateFormat("MMM yyyy").format(java.util.Date(System.currentTimeMillis() - 2 * 86_400_000L))
        assertEquals(listOf("Pending", "Old pending", recentMonth, "Recent", "Mar 2024", "Mid March", "Early March",
            "Feb 2024", "February", "Dec 2023", "December"), view.rows())
        // Only "Recent", two days back, falls within 30 days, so the figure is $40.00.
        assertEquals("$40 00 Earnings in the last 30 days", view.header())

        // The expected year-to-date figure comes from the server's own earnings helper, since
        // which of these payments count depends on the current date.
        val ytd = backend.state { earnings(workers.getValue("w1"), startOfYear()) }
        view.row(0).findViewById<View>(R.id.ytdRadioButton).performClick()
        waitUntil { view.header().endsWith("year to date") }
        // Formatted with grouping and two decimals, then the point is replaced by a space to match
        // header()'s joined form.
        assertEquals(String.format("$%,.2f", ytd).replace(".", " ") + " Earnings year to date", view.header())
        view.row(0).findViewById<View>(R.id.allTimeRadioButton).performClick()
        waitUntil { view.header().endsWith("Total earnings") }
        // 40 + 55.25 + 60 + 30.5 + 100 = 285.75; the pending 20.0 is not counted.
        assertEquals("$285 75 Total earnings", view.header())
        view.row(0).findViewById<View>(R.id.thirtyDayRadioButton).performClick()
        waitUntil { view.header() == "$40 00 Earnings in the last 30 days" }

        // The history's view is destroyed and made again while the fragment lives on: the list shows again.
        val fragment = activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag")!!
        // detach destroys the fragment's view and attach creates a new one, while the same
        // fragment instance stays in the manager.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // The new view's list must show rows again without the test triggering a new load.
        waitUntil { fragment.requireView().list().childCount > 0 }
    }

    @Test
    fun earningsSplitAtTheLocalesDecimalSeparator() {
        val locale = Locale.getDefault()
        // The default locale is process-wide: it is set to French, whose currency format uses a
        // comma, and restored in finally whatever the outcome.
        Locale.setDefault(Locale.FRANCE)
        try {
            val view = openHistory()
            val ytd = backend.state { earnings(workers.getValue("w1"), startOfYear()) }
            val account = activity.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single().requireView()
            waitUntil { account.findViewById<TextView>(R.id.earningsDollars).text.isNotEmpty() }
            // On the Account tab the two texts together give the whole formatted amount, with the
            // separator included in one of them.
            assertEquals(NumberFormat.getCurrencyInstance().format(ytd),
                listOf(R.id.earningsDollars, R.id.earningsCents).joinToString("") { account.findViewById<TextView>(it).text })
            waitUntil { view.rows().size == 12 && view.header().endsWith("days") }
            val header = view.row(0)
            // In the history header neither text holds the separator, so the texts are joined with
            // "," to rebuild the French format of 90.0.
            assertEquals(NumberFormat.getCurrencyInstance().format(90.0),
                listOf(R.id.earningsDollarsText, R.id.earningsCentsText).joinToString(",") { header.findViewById<TextView>(it).text })
        } finally {
            Locale.setDefault(locale)
        }
    }
}
