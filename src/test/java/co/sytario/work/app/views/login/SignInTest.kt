/*
 * Drives the sign-in side of the app under Robolectric against the HTTP server held by the Backend
 * rule. It covers web sign-in, native log-in, the onboarding pager, the onboarding gate, agreeing
 * to required documents and log-out, then checks LoginPresenter's state folding on its own. Each
 * test builds real activities, clicks their views and finds which activity was launched by reading
 * the shadow application's queue of started intents through started. webSignIn returns the intent
 * that the web sign-in launched, and assertSignedInAs compares the app's stored id and token with
 * the server's record. Because that queue and the Services singletons are shared, intents have to
 * be read in the order the app started them.
 */
package co.sytario.work.app.views.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.viewpager.widget.ViewPager
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.coordinators.global.GlobalResponse
import co.sytario.work.app.services.coordinators.global.GlobalSections
import co.sytario.work.app.services.events.IEventHandler
import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.login.models.LoginResult
import co.sytario.work.app.views.login.models.LoginState
import co.sytario.work.app.views.login.models.NavigationState
import co.sytario.work.app.views.login.models.SnackbarState
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.onboarding.OnboardingActivity
import co.sytario.work.app.views.onboarding.check.OnboardingCheckActivity
import co.sytario.work.app.views.pactsafe.PactSafeActivity
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.views.webview.WebViewActivity
import co.sytario.work.app.views.webview.WebViewFullHeightActivity
import co.sytario.work.app.waitUntil
import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.backend.BackendServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The Robolectric runner lets activities, WebView shadows and activity controllers run in a plain
 * JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * The rule owns the backend server for each test. Tests read its state through
     * backend.server.state and change it through backend.state, and one test replaces
     * backend.server after stopping it.
     */
    @get:Rule
    val backend = Backend()

    /**
     * This is a getter, so each use fetches the application Robolectric set up for the current
     * test instead of holding one across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The next started activity of class [cls], passing over others started meanwhile. */
    private fun started(cls: Class<*>): Intent {
        var found: Intent? = null
        // Intents are dequeued one at a time until one names cls, and every intent dequeued before
        // it is dropped for good. generateSequence ends when nextStartedActivity gives null, so an
        // empty queue makes firstOrNull null and the condition false for another try.
        waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }?.also { found = it } != null }
        // found is only assigned by the also in the condition, at the moment a matching intent is
        // seen.
        return found!!
    }

    /**
     * Returns a depth-first list of this view and every descendant that is an instance of cls,
     * with the view itself first. Callers can then pick among several views that share an id, for
     * example by isShown.
     */
    private fun <T : View> View.all(cls: Class<T>): List<T> =
        (if (cls.isInstance(this)) listOf(cls.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(cls) } } ?: emptyList())

    /**
     * Signs in on the web sign-in screen. Under Robolectric a WebView loads nothing, so the test
     * plays the site's part: it posts the stand-in's /signin form over HTTP and hands the redirect
     * it answers with to the activity's WebViewClient, as the WebView would before loading it.
     */
    private fun webSignIn(email: String, password: String): Intent {
        // setup runs create, start and resume, so the WebView has already been asked to load the
        // sign-in URL when it is read below.
        val activity = Robolectric.buildActivity(AuthenticationWebActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.authWebView)
        assertEquals(RemoteConfig.getString("s_sign_in_url"), shadowOf(webView).lastLoadedUrl)
        // Before loading, the activity has set a cookie for the web domain whose value begins with
        // u=.
        assertTrue(CookieManager.getInstance().getCookie(RemoteConfig.getString("s_work_web_cookie")).startsWith("u="))
        // Redirects are not followed, so the 3xx reply's Location header can be read instead of
        // the connection fetching its target.
        val form = (URL(RemoteConfig.getString("s_sign_in_url")).openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true }
        // Only the email is URL-encoded. The password goes out as it stands, so it must hold no &,
        // = or other form-reserved characters.
        form.outputStream.use { it.write("email=${URLEncoder.encode(email, "UTF-8")}&password=$password".toByteArray()) }
        val redirect = form.getHeaderField("Location")
        // This hand-built request is marked as a main-frame GET redirect, the shape the
        // WebViewClient gets for a navigation.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(redirect)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the client took the navigation over instead of letting the WebView load it.
        // The tests find the stored id and token and the launched activity only after this call.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
        // Accounts whose email starts with that prefix (w2 in the sample data) have documents to
        // agree to, so the documents activity is expected. Any other account lands on
        // MainActivity.
        return started(if (email.startsWith("sam")) PactSafeActivity::class.java else MainActivity::class.java)
    }

    private fun assertSignedInAs(workerId: String) {
        // Both sides are checked: the coordinator's stored pair must name workerId, and the server
        // must map the stored token to the same worker. A token the server revoked or never issued
        // therefore fails here.
        val stored = Services.authenticationCoordinator!!.authenticationIdAndToken!!
        assertEquals(workerId, stored.userId)
        assertEquals(workerId, backend.server.state.workerForToken(stored.authToken)?.id)
    }

    @Test
    fun webSignInStoresTheTokenThenOpensDocumentsOrMain() {
        // The documents list travels as a parcelable extra. Its version ids must match, in order,
        // those the server lists as required for w2.
        val documents = webSignIn("sam@example.com", "crew456")
            .getParcelableArrayListExtra<PactSafeGetCollectionItem>(PactSafeActivity.DOCUMENTS_KEY)!!
        assertSignedInAs("w2")
        assertEquals(backend.server.state.workers["w2"]!!.requiredDocuments.map { it["documentVersionId"].asString },
            documents.map { it.documentVersionId })
        // A second sign-in as another account replaces the stored id and token, which the next
        // check confirms.
        webSignIn("alex@example.com", "shifts123")
        assertSignedInAs("w1")

        // The sign-in screen made again (as on a rotation) shows the sign-in page again.
        val recreated = Robolectric.buildActivity(AuthenticationWebActivity::class.java).setup().recreate().get()
        // The view is looked up inside the condition and may be null. The wait therefore covers
        // both the rebuilt WebView existing and it having loaded the sign-in URL.
        waitUntil { recreated.findViewById<WebView>(R.id.authWebView)?.let { shadowOf(it).lastLoadedUrl } == RemoteConfig.getString("s_sign_in_url") }
    }

    /** Also the project's proof that the MVI stand-in works end to end: clicks become events, the interactor's results fold into states, and the states render. */
    @Test
    fun nativeLogInShowsErrorsNavigatesAndOpensMain() {
        // Robolectric's media player plays only media it is told about: the intro video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.snagwork_intro}")),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = activity.findViewById<TextInputEditText>(R.id.email)
        val password = activity.findViewById<TextInputEditText>(R.id.password)
        // Returns the message view of the snackbar that is currently shown, or null when none is.
        // The material library's id is used because the snackbar builds its own layout.
        fun snackbarText() = activity.window.decorView.all(TextView::class.java)
            .firstOrNull { it.id == com.google.android.material.R.id.snackbar_text && it.isShown }
        // Each attempt clears the old message first, so a repeat of the same text is still seen as
        // new. It then fills both fields, clicks, waits for a non-empty message and returns it.
        fun attempt(user: String, pass: String): String {
            snackbarText()?.text = ""
            email.setText(user)
            password.setText(pass)
            activity.findViewById<Button>(R.id.signInButton).performClick()
            waitUntil { snackbarText()?.text?.isNotEmpty() == true }
            return snackbarText()!!.text.toString()
        }
        assertEquals("Email or password is incorrect", attempt("alex@example.com", "wrong"))
        // An empty password gets the same message as a wrong one.
        assertEquals("Email or password is incorrect", attempt("alex@example.com", ""))
        // The port is kept so that the replacement server listens where the app already sends its
        // requests.
        val port = backend.server.port
        backend.server.stop()
        // With the server stopped the request cannot connect, which the screen reports as a
        // network failure rather than bad credentials.
        assertEquals("Network Failure", attempt("alex@example.com", "shifts123"))
        // The new server is loaded from the sample data file, so its state is the file's and not
        // what earlier steps changed.
        backend.server = BackendServer(File("stubs/backend/sample-data.json"), port).apply { start() }

        activity.findViewById<Button>(R.id.forgotPasswordButton).performClick()
        // The forgot-password page gets the email typed in the field, which is still the one from
        // the last attempt.
        val forgot = started(WebViewActivity::class.java)
        assertEquals("WEB_FORGOT_PASSWORD", forgot.getStringExtra("webViewType"))
        assertEquals("alex@example.com", forgot.getStringExtra("emailAddress"))
        activity.findViewById<Button>(R.id.learnAndApply).performClick()
        started(OnboardingActivity::class.java)
        activity.findViewById<TextView>(R.id.managerInterest).performClick()
        // The manager-interest link opens as a Custom Tab. The test therefore looks for any
        // started intent that carries the session extra and a data URI, and each check dequeues
        // one intent.
        waitUntil { shadowOf(app).nextStartedActivity?.takeIf { it.hasExtra(CustomTabsIntent.EXTRA_SESSION) }?.data != null }

        // The fields still hold the valid credentials from the network-failure attempt, so this
        // click signs in.
        activity.findViewById<Button>(R.id.signInButton).performClick()
        started(MainActivity::class.java)
        assertSignedInAs("w1")
        // The log-in screen finishes itself once MainActivity has been started.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onboardingPagesLogChangesAndOpenApplyFaqAndExit() {
        val logged = mutableListOf<String>()
        // The Services singleton is replaced before the activity is built, so the activity logs
        // into this handler.
        Services.eventHandler = object : IEventHandler {
            override fun logEvent(eventName: String, params: Bundle?) {}
            override fun logEvent(event: MVIEvent, loggedEventName: String) {}
            override fun logResult(result: MVIResult, loggedResultName: String) { logged += loggedResultName }
            override fun logObfuscatedEvent(loggedEventName: String) { logged += loggedEventName }
            override fun logIfPushEvent(intent: Intent) {}
        }
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.onboardingPager)
        // There are five pages, so index 4 is the last one.
        assertEquals(5, pager.adapter!!.count)
        pager.setCurrentItem(1, false)
        // Matching page 1's title text confirms the pager has rendered the change.
        waitUntil { activity.findViewById<TextView>(R.id.title)?.text == activity.getString(R.string.snag_shift) }
        pager.setCurrentItem(4, false)
        // The two page changes made here, to 1 and then to 4 without animation, must each log one
        // swipe-or-tap result.
        waitUntil { logged.count { it == "Intro_Next_SwipeOrTap" } == 2 }
        // The view result is logged before any page change, so it comes first.
        assertEquals("Onboarding_View", logged.first())
        // Finds the first shown view with the id, which skips copies of the same id that sit on
        // pages not on screen.
        fun outro(id: Int) = activity.window.decorView.all(View::class.java).first { it.id == id && it.isShown }
        outro(R.id.getStarted).performClick()
        val apply = started(WebViewFullHeightActivity::class.java)
        // The apply intent is fed to a new activity so its WebView can be checked. It must load
        // the web base plus the get-started path, followed by a query string.
        val page = Robolectric.buildActivity(WebViewFullHeightActivity::class.java, apply).setup().get()
        waitUntil { shadowOf(page.findViewById<WebView>(R.id.snagWebView)).lastLoadedUrl?.startsWith(
            RemoteConfig.getString("s_work_web_url") + RemoteConfig.getString("s_get_started") + "?") == true }
        outro(R.id.faq).performClick()
        // The FAQ button passes the full URL as the webUrl extra.
        assertEquals(RemoteConfig.getString("s_work_web_url") + RemoteConfig.getString("s_faq"),
            started(WebViewFullHeightActivity::class.java).getStringExtra("webUrl"))
        outro(R.id.exit).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun incompleteOnboardingOpensTheGateWhichClosesOnceComplete() {
        // In the sample data, w2's onboarding is not complete, so MainActivity opens the gate.
        backend.signIn("sam@example.com", "crew456")
        // The second argument of MainActivity.get is the tab index, 0 here.
        Robolectric.buildActivity(MainActivity::class.java, MainActivity.get(app, 0)).setup()
        val gate = started(OnboardingCheckActivity::class.java)
        var accountAnswers = 0
        // Counting account-info answers shows when the gate's check has come back, so the back
        // press below meets a loaded state.
        Services.accountService.accountInfoResults().subscribe { accountAnswers++ }
        val check = Robolectric.buildActivity(OnboardingCheckActivity::class.java, gate).setup()
        waitUntil { accountAnswers > 0 }
        check.get().onBackPressed()
        // While onboarding is incomplete, back leaves the gate open.
        assertFalse(check.get().isFinishing)
        backend.state { workers["w2"]!!.onboardingComplete = true }
        // The user comes back from the web onboarding.
        check.pause().resume()
        waitUntil { check.get().isFinishing }
        // The main screen started the gate once.
        assertEquals(null, generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == OnboardingCheckActivity::class.java.name })
    }

    @Test
    fun requiredDocumentsAreAgreedThenMainOpens() {
        val intent = webSignIn("sam@example.com", "crew456")
        // The intent from the web sign-in carries the documents list this activity shows.
        val activity = Robolectric.buildActivity(PactSafeActivity::class.java, intent).setup().get()
        val terms = activity.findViewById<TextView>(R.id.termsOfUseExplanationTextView)
        assertTrue(terms.text.contains(activity.getString(R.string.terms_of_use)))
        val sam = backend.server.state.workers["w2"]!!
        // The server refuses the first answer (the sign-in has expired): nothing is agreed and the page stays.
        val token = Services.authenticationCoordinator!!.authenticationIdAndToken!!.authToken
        backend.state { revokeToken(token) }
        activity.findViewById<Button>(R.id.confirmButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.we_were_unable_to_send_your_response_check_network) }
        // The server's accepted set stays empty after the refusal.
        assertTrue(!activity.isFinishing && backend.state { sam.acceptedDocuments.isEmpty() })
        // Signing in again stores a token the server accepts, so the same button now succeeds.
        backend.signIn("sam@example.com", "crew456")
        activity.findViewById<Button>(R.id.confirmButton).performClick()
        started(MainActivity::class.java)
        assertTrue(activity.isFinishing)
        // The set comparison requires every required version id to be agreed, in any order.
        assertEquals(sam.requiredDocuments.map { it["documentVersionId"].asString }.toSet(), sam.acceptedDocuments)
    }

    @Test
    fun logOutFromTheAccountTabClearsTheSignInAndOpensSignIn() {
        backend.signIn("sam@example.com", "crew456")
        val token = Services.authenticationCoordinator!!.authenticationIdAndToken!!.authToken
        // One announcement is marked seen so the test can show that log-out clears the seen list.
        Services.announcementService.announcementSeen("a1")
        var global: GlobalResponse? = null
        // Keeps the last value published to the global stream. After log-out it must be a response
        // whose every section is null.
        Services.globalCoordinator!!.globalStream().subscribe { global = it }
        // Tab index 2 opens the account tab, where the logout row is.
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.get(app, 2)).setup().get()
        // Waiting for strikes shows that the stream held real data before log-out, so the empty
        // value seen later comes from the log-out.
        waitUntil { global?.global?.strikes != null }
        activity.findViewById<LinearLayout>(R.id.logout).performClick()
        val dialog = activity.findViewById<View>(R.id.logoutDialog)
        waitUntil { dialog.isShown }
        val buttons = dialog.findViewById<LinearLayout>(R.id.buttons)
        // The confirming action is the last child of the dialog's button row.
        buttons.getChildAt(buttons.childCount - 1).performClick()
        val signIn = started(AuthenticationWebActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP on the sign-in intent removes the activities above it in the
        // task.
        assertTrue(signIn.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(null, backend.server.state.workerForToken(token))
        // The app keeps an id-and-token object but blanks its token, rather than removing the
        // pair.
        assertEquals("", Services.authenticationCoordinator!!.authenticationIdAndToken!!.authToken)
        assertEquals(GlobalResponse(GlobalSections(null, null, null, null, null, null)), global)
        assertTrue(Services.announcementService.getSeenAnnouncements().isEmpty())
    }

    @Test
    fun loginPresenterRules() {
        // Calling resultToState directly folds one result into a given state, so these rules are
        // tested without views or a backend.
        val presenter = LoginPresenter()
        val idle = LoginState.idle()
        // Each fold starts from idle unless another state is passed in, which is how the dismissal
        // rules start from the bad-credentials state.
        fun fold(result: LoginResult, from: LoginState = idle) = presenter.resultToState(from, result)
        val docs = listOf(PactSafeGetCollectionItem("Terms", "d1", "v1"))
        assertTrue(idle.controlsEnabled && !idle.snackbarVisible && !idle.resizeVideo && !idle.connectivityAlertVisible)
        // Success without documents leaves navigation at None. With documents it asks for the
        // documents screen carrying the same list.
        fold(LoginResult.LoginSuccess(null)).let { assertTrue(it.snackbarState is SnackbarState.LoginSuccess && it.navigationState is NavigationState.None) }
        fold(LoginResult.LoginSuccess(docs)).let {
            assertTrue(it.snackbarState is SnackbarState.LoginSuccess)
            assertEquals(NavigationState.ShowPactSafeActivity(docs), it.navigationState)
        }
        val bad = fold(LoginResult.BadCredentials())
        assertTrue(bad.snackbarVisible && bad.snackbarState is SnackbarState.BadCredentials)
        fold(LoginResult.NetworkFailure()).let { assertTrue(it.snackbarVisible && it.snackbarState is SnackbarState.NetworkFailure) }
        fold(LoginResult.UnknownError()).let { assertTrue(it.snackbarVisible && it.snackbarState is SnackbarState.UnknownFailure) }
        // Dismissing hides the message but leaves snackbarVisible true, while a request in
        // progress clears both.
        fold(LoginResult.SnackbarDismissed(), bad).let { assertTrue(it.snackbarVisible && it.snackbarState is SnackbarState.Hidden) }
        fold(LoginResult.RequestInProgress(), bad).let { assertTrue(!it.snackbarVisible && it.snackbarState is SnackbarState.Hidden) }
        assertTrue(fold(LoginResult.ShowOnboarding()).navigationState is NavigationState.ShowOnboarding)
        assertEquals(NavigationState.ShowForgotPasswordWeb("a@b.c"), fold(LoginResult.ShowForgotPasswordWeb("a@b.c")).navigationState)
        assertTrue(fold(LoginResult.ShowManagerInterest()).navigationState is NavigationState.ShowManagerInterest)
        // Navigated resets a pending navigation to None, so it is not acted on again.
        assertTrue(fold(LoginResult.Navigated(), fold(LoginResult.ShowOnboarding())).navigationState is NavigationState.None)
        val resizing = fold(LoginResult.ResizeVideo())
        // ResizeVideo raises the flag and ResizedVideo lowers it again.
        assertTrue(resizing.resizeVideo && !fold(LoginResult.ResizedVideo(), resizing).resizeVideo)
        val offline = fold(LoginResult.ConnectivityChange(false))
        // Going offline shows the alert but keeps the controls enabled, and coming back online
        // hides the alert.
        assertTrue(offline.connectivityAlertVisible && offline.controlsEnabled && !fold(LoginResult.ConnectivityChange(true), offline).connectivityAlertVisible)
    }
}
