/*
 * Robolectric tests of the main screen's account tab and of the settings screen, run against the
 * Backend rule's local server and its editable state. Each test signs in through the backend and
 * builds the activity. It then polls with waitUntil until the loaded content appears, because
 * loading does not finish inside the build call. Tests change server data with backend.state and
 * start reloads by pull-to-refresh or a delivered activity result. They learn where a tapped row
 * leads from Robolectric's queue of started intents. Controllers built by openAccountTab are
 * collected so the After hook can shut them down.
 */
package co.sytario.work.app.views.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.settings.SettingsActivity
import co.sytario.work.app.views.shifthistory.ShiftHistoryFragment
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.views.webview.WebViewActivity
import co.sytario.work.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Gives the server and its state. Every screen helper calls signIn on it before building an
     * activity, so the first load is made already signed in.
     */
    @get:Rule
    val backend = Backend()

    /**
     * A getter, so remote config is read again on each use. Expected web addresses are built from
     * whatever base URL the config holds, not from a fixed string.
     */
    private val webUrl get() = RemoteConfig.getString("s_work_web_url")

    /**
     * Controllers from openAccountTab, kept so closeScreens can pause, stop and destroy each one
     * in that lifecycle order.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    /** A screen left open would keep calling the next test's backend. */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /** The app's main screen opened on the Account tab, once the account has loaded. */
    private fun openAccountTab(email: String = "alex@example.com", password: String = "shifts123"): View {
        backend.signIn(email, password)
        // setup() takes the activity through create, start and resume. The controller is added to
        // screens before get() hands back the activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.get(RuntimeEnvironment.getApplication(), 2)).setup().also { screens += it }.get()
        var view: View? = null
        // The view is re-read on every poll, because the AccountFragment may not be attached yet.
        // A missing fragment or view leaves the condition false instead of throwing.
        waitUntil {
            view = activity.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().firstOrNull()?.view
            // A non-empty name field is taken as the sign that the account has loaded.
            view?.text(R.id.name)?.isNotEmpty() == true
        }
        // The assertion is sound because waitUntil returned only after a poll in which the view
        // was found and the name was filled.
        return view!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Rows whose value sits in a nested subText TextView. The row is looked up first and then its
     * own child, so ids shared between rows do not collide.
     */
    private fun View.subText(id: Int) = findViewById<View>(id).findViewById<TextView>(R.id.subText).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Null while no snackbar is attached, so comparing with the expected text just fails until one
     * shows.
     */
    private fun snackbarText(view: View) = view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Polls because a click may start its screen asynchronously.
     */
    private fun nextStarted(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so successive calls yield successive
        // started screens and none is counted twice.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun pullToRefresh(view: View) {
        val layout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Robolectric performs no swipe gesture. The private listener is read by reflection and
        // its onRefresh is called directly, which runs the same reload the gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Edits the named worker inside backend.state. getValue throws if no worker has that id.
     */
    private fun changeWorker(id: String, change: stubs.backend.Worker.() -> Unit) =
        backend.state { workers.getValue(id).change() }

    @Test
    fun accountTabShowsTheAccountRefreshesAndShowsAFailedLoad() {
        val view = openAccountTab()
        assertEquals(listOf("Alex Morgan", "12 Grace Street, Richmond, VA 23220", "\"Line cook and barista.\""),
            listOf(R.id.name, R.id.address, R.id.bio).map { view.text(it) })
        // The payment row shows the card number masked except for its last four digits.
        assertEquals(listOf("alex@example.com", "(804) 555-0111", "************4321"), listOf(R.id.email, R.id.phone, R.id.paymentSettings).map { view.subText(it) })
        // Paid shifts, rating (whole %), hired rate, this year's paid earnings, pending amounts, strikes.
        assertEquals(listOf("2", "96%", "$16", "$0.00", "$64.00", "0"),
            listOf(R.id.numberOfShifts, R.id.rating, R.id.hiredRate, R.id.pendingManagerApproval, R.id.pendingPayroll, R.id.strikeCount).map { view.text(it) })
        // The expected year-to-date total comes from the backend's own earnings calculation, so
        // the assertion does not depend on the day the test runs.
        val ytd = backend.state { earnings(workers.getValue("w1"), startOfYear()) }
        // Dollars and cents sit in separate views. Joined, they must match the formatted total,
        // e.g. 1234.5 gives "$1,234.50".
        assertEquals(String.format("$%,.2f", ytd), view.text(R.id.earningsDollars) + view.text(R.id.earningsCents))
        assertEquals(10, view.findViewById<android.widget.ProgressBar>(R.id.hoursWorkedProgress).progress)
        assertEquals("Earn $25 for every friend you refer", view.text(R.id.referAFriendText))
        assertTrue(listOf(R.id.accountActivity, R.id.paychex, R.id.availability, R.id.referAFriend, R.id.FAQ, R.id.codeOfConduct).all { view.shown(it) })

        // The server-side edit shows up only after the pull-triggered reload. The screen adds the
        // quotes around the bio.
        changeWorker("w1") { json.addProperty("bio", "Now a server too.") }
        pullToRefresh(view)
        waitUntil { view.text(R.id.bio) == "\"Now a server too.\"" }

        // With the server stopped, the next refresh fails. The test then expects the error
        // snackbar and the spinner switched off.
        backend.server.stop()
        pullToRefresh(view)
        waitUntil { snackbarText(view) == "Oh no! Something went wrong." }
        assertFalse(view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
    }

    @Test
    fun privateNetworkAccountHidesThePublicRows() {
        val view = openAccountTab("sam@example.com", "crew456")
        assertEquals("Sam Rivera", view.text(R.id.name))
        // The resource entry name is the assertion message, so a failure names the row that was
        // still visible.
        listOf(R.id.accountActivity, R.id.paychex, R.id.strikeLayout, R.id.availability, R.id.paymentSettings, R.id.referAFriend,
            R.id.FAQ, R.id.FAQDivider, R.id.contactUs, R.id.contactUsDivider, R.id.codeOfConduct, R.id.codeOfConductDivider)
            .forEach { assertFalse(view.resources.getResourceEntryName(it), view.shown(it)) }
        assertTrue(listOf(R.id.profileLayout, R.id.email, R.id.phone, R.id.password, R.id.privacyPolicy, R.id.termsAndConditions).all { view.shown(it) })
    }

    /** What [row] opens: the started screen (or action), its page type and address. */
    private fun opens(view: View, row: Int): List<String?> {
        // Returns a three-part list. It holds the started class name, or the action for an
        // implicit intent. It then holds the webViewType extra, and the webUrl extra or else the
        // intent's data URI. The privacy row, for example, gives [ACTION_VIEW, null, its URL].
        view.findViewById<View>(row).performClick()
        val page = nextStarted()
        return listOf(page.component?.className ?: page.action, page.getStringExtra("webViewType"), page.getStringExtra("webUrl") ?: page.dataString)
    }

    private val web = WebViewActivity::class.java.name

    @Test
    fun rowsOpenTheirWebPagesAndTheAccountReloadsOnReturn() {
        val view = openAccountTab()
        val activity = view.context as Activity
        assertEquals(listOf(web, "WEB_PROFILE", "$webUrl/profile/edit"), opens(view, R.id.profileLayout))
        // Started for a result: the account reloads when the page closes.
        changeWorker("w1") { json.addProperty("address", "40 Cary Street, Richmond, VA 23220") }
        // Delivers RESULT_OK for the intent that was started for a result, as if the profile page
        // had closed. That is what starts the reload checked next.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitUntil { view.text(R.id.address) == "40 Cary Street, Richmond, VA 23220" }

        // Each opens call takes its own intent off the queue, so the map's order does not matter.
        mapOf(R.id.password to "/profile/password", R.id.availability to "/work/availability", R.id.email to "/profile/email",
            R.id.phone to "/profile/phone-verify", R.id.paymentSettings to "/work/payments/account", R.id.referAFriend to "/work/refer-a-friend/",
            R.id.FAQ to "/work/faq/", R.id.codeOfConduct to "/code-of-conduct/", R.id.contactUs to "/contact")
            .forEach { (row, path) -> assertEquals(listOf(web, "WEB_PROFILE", webUrl + path), opens(view, row)) }
        // The terms page address is fixed rather than built from webUrl.
        assertEquals(listOf(web, "WEB_PROFILE", "https://jobsite.example/shifts/terms/"), opens(view, R.id.termsAndConditions))
        assertEquals(listOf(Intent.ACTION_VIEW, null, "https://www.jobsite.example/privacy/"), opens(view, R.id.privacyPolicy))
    }

    @Test
    fun payrollOpensThePayrollPageOrShowsTheServersMessage() {
        val view = openAccountTab()
        val peoUrl = backend.state { workers.getValue("w1").peoUrl }
        // The payroll row opens the worker's payroll URL as it is stored in backend state.
        assertEquals(listOf(Intent.ACTION_VIEW, null, peoUrl), opens(view, R.id.paychex))

        // With no payroll URL, the row shows the server's message instead of starting anything.
        changeWorker("w1") { this.peoUrl = null; json.addProperty("peoMessage", "Payroll is being set up.") }
        view.findViewById<View>(R.id.paychex).performClick()
        waitUntil { snackbarText(view) == "Payroll is being set up." }
        // Null confirms that the click started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun earningsRowOpensTheShiftHistoryAfterTheReviewPromptFails() {
        val view = openAccountTab()
        val activity = view.context as MainActivity
        // This device has no Play Store: its review service can't be bound, the review request
        // fails and the history opens anyway.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        view.findViewById<View>(R.id.accountActivity).performClick()
        // The shift history is shown as a fragment under the main child tag, not as a new
        // activity.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("main_child_fragment_tag") is ShiftHistoryFragment }
        assertTrue(activity.findViewById<View>(R.id.mainFragmentHolder).isShown)
    }

    private fun openSettings(): View {
        backend.signIn()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The help-center row is taken as the sign that the settings fragment is laid out.
        waitUntil { activity.findViewById<View>(R.id.workerHelpCenter) != null }
        return activity.findViewById(R.id.fragment_container)
    }

    @Test
    fun settingsRowsOpenTheirPages() {
        val view = openSettings()
        mapOf(R.id.profileDetails to "/profile/edit", R.id.changeEmail to "/profile/email", R.id.changePassword to "/profile/password",
            R.id.changePhoneNumber to "/profile/phone-verify", R.id.changeAvailability to "/work/availability", R.id.paymentSettings to "/work/payments/account")
            .forEach { (row, path) -> assertEquals(listOf(web, "WEB_PROFILE", webUrl + path), opens(view, row)) }
        assertEquals(listOf(Intent.ACTION_VIEW, null, RemoteConfig.getString("s_work_help_center_url")), opens(view, R.id.workerHelpCenter))
        assertEquals(listOf(Intent.ACTION_VIEW, null, RemoteConfig.getString("s_issue_tracker")), opens(view, R.id.reportAProblem))
    }

    @Test
    fun settingsLogOutSignsOutAndOpensSignInOnAClearedStack() {
        val view = openSettings()
        // The token is captured before logging out, so the server can afterwards be asked whether
        // it still maps to a worker.
        val token = Services.authenticationCoordinator!!.authenticationIdAndToken!!.authToken
        view.findViewById<LinearLayout>(R.id.logout).performClick()
        val dialog = view.findViewById<View>(R.id.logoutDialog)
        waitUntil { dialog.visibility == View.VISIBLE }
        // The last child of the dialog's button row is the one tapped to confirm.
        dialog.findViewById<LinearLayout>(R.id.buttons).let { it.getChildAt(it.childCount - 1) }.performClick()
        val signIn = nextStarted()
        assertEquals(AuthenticationWebActivity::class.java.name, signIn.component!!.className)
        // CLEAR_TOP makes the sign-in page replace the stack instead of sitting above settings.
        assertTrue(signIn.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue((view.context as Activity).isFinishing)
        // A null lookup shows the server no longer accepts the token.
        assertNull(backend.state { workerForToken(token) })
    }
}
