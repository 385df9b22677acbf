/*
 * Tests the in-app web pages of WebViewActivity and WebViewFullHeightActivity under Robolectric.
 * open builds an activity from its launch intent and waits until its WebView has loaded a URL. The
 * helpers then read the shadow WebView's last URL, its WebViewClient, its WebChromeClient and its
 * "Android" JavaScript interface. Pages must get the app's headers as query parameters and the
 * sign-in token in a cookie, keep same-host links inside and send other links to outside apps.
 * They must also return their results to the screen that opened them.
 */
package co.sytario.work.app.views.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.Network
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.waitUntil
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

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    @get:Rule
    val backend = Backend()

    /**
     * Getters, so each read returns the current application and the current config value.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val webUrl get() = RemoteConfig.getString("s_work_web_url")

    private fun <A : Activity> open(type: Class<A>, intent: Intent): Pair<A, WebView> {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.snagWebView)
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        return activity to webView
    }

    /** What the page gets: its address, the app's headers as query parameters, the sign-in cookie. */
    private fun assertLoadedWithHeadersAndCookie(webView: WebView, page: String) {
        val loaded = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // The loaded address without its query must be the page itself.
        assertEquals(page, loaded.buildUpon().clearQuery().build().toString())
        // Each header becomes a query parameter named without hyphens and with the same value, so
        // a header "A-B" is read as "AB".
        Network.getHeadersMap().forEach { (key, value) -> assertEquals(key, value, loaded.getQueryParameter(key.replace("-", ""))) }
        val token = Services.authenticationCoordinator!!.authenticationIdAndToken!!.authToken
        val cookie = CookieManager.getInstance().getCookie(webUrl)
        // The cookie set for the web URL holds, after "u=", Base64 of a small JSON object whose id
        // is the current auth token.
        assertEquals("{ \"id\":\"$token\" }", String(Base64.decode(cookie.substringAfter("u="), Base64.NO_WRAP)))
    }

    private fun linkOpensOutside(webView: WebView, link: String): Boolean {
        val client = shadowOf(webView).webViewClient
        // Calls the String overload; true means the app took the link away from the page.
        val handled = client.shouldOverrideUrlLoading(webView, link)
        val started = shadowOf(app).nextStartedActivity
        // A link counts as handled exactly when a VIEW intent for that very link was started; this
        // also takes that intent off the queue.
        assertEquals(handled, started?.action == Intent.ACTION_VIEW && started.dataString == link)
        return handled
    }

    /** A link that no app on the device opens is taken from the page, and nothing opens. */
    private fun linkNoAppOpensIsDropped(webView: WebView) {
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device without a matching app. The setting lasts on the shadow application, so it is
        // switched off in finally.
        shadowOf(app).checkActivities(true)
        try {
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "unknownapp://open"))
        } finally {
            shadowOf(app).checkActivities(false)
        }
    }

    /** Opens the page's file chooser; returns what the page is answered (null until answered, an empty list for no file). */
    private fun chooseFile(activity: Activity, webView: WebView): Pair<Int, MutableList<List<Uri>>> {
        val answers = mutableListOf<List<Uri>>()
        // The callback stores each answer, with a null answer stored as an empty list; no
        // FileChooserParams are passed, and the client must return true to take the request.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers += it?.toList().orEmpty() }, null))
        // The request code of the chooser's activity for result is needed to answer it through
        // result.
        return shadowOf(activity).nextStartedActivityForResult.requestCode to answers
    }

    /**
     * onActivityResult is protected, so isAccessible is set; every answer is sent as RESULT_OK.
     */
    private fun Activity.result(requestCode: Int, data: Intent?) = javaClass.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(this, requestCode, Activity.RESULT_OK, data)

    @Test
    fun pageGetsTheSignInCookieAndHeadersAndOpensForeignHostsOutside() {
        backend.signIn()
        val (activity, webView) = open(WebViewActivity::class.java, WebViewActivity.get(app, "WEB_PROFILE", "$webUrl/profile/edit", null, null))
        assertLoadedWithHeadersAndCookie(webView, "$webUrl/profile/edit")
        assertEquals(View.VISIBLE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        // A link to the same web URL stays in the WebView.
        assertFalse(linkOpensOutside(webView, "$webUrl/work/faq/"))
        assertTrue(linkOpensOutside(webView, "https://maps.example/?q=100+Main+Street"))
        linkNoAppOpensIsDropped(webView)

        // Back on the first page closes it with its result.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun submitHoursAndNoShowPagesBlockBackUntilThePageFinishes() {
        backend.signIn()
        // Each page type builds its address from the shift id, so "past-02" gives
        // "/work/shifts/past-02/clockout".
        for ((type, path) in listOf("WEB_SUBMIT_HOURS" to "/work/shifts/past-02/clockout", "WEB_NO_SHOW" to "/work/shifts/past-02/no-show")) {
            val (activity, webView) = open(WebViewActivity::class.java, WebViewActivity.get(app, type, null, "past-02", null))
            assertLoadedWithHeadersAndCookie(webView, webUrl + path)
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            // Back is refused: a snackbar appears and the activity keeps running.
            waitUntil { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
            assertEquals(activity.getString(R.string.hijack_you_must_complete_this_form_to_continue),
                activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
            assertFalse(activity.isFinishing)

            // The page's script calls Android.finishWebView() when the form is done.
            (shadowOf(webView).getJavascriptInterface("Android") as WebViewActivity.WebNoFragAppInterface).finishWebView()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            // The result carries the shift id, so the caller knows which shift's form was
            // finished.
            assertEquals("past-02", shadowOf(activity).resultIntent.getStringExtra("id"))
        }
    }

    @Test
    fun onboardingPagesOpenFullHeightWithAClose() {
        backend.signIn()
        val page = webUrl + RemoteConfig.getString(RemoteConfig.WORK_WEB_GET_STARTED)
        val (activity, webView) = open(WebViewFullHeightActivity::class.java, WebViewFullHeightActivity.get(app, WEB_ONBOARDING, page, null, null))
        assertLoadedWithHeadersAndCookie(webView, page)
        assertFalse(linkOpensOutside(webView, "$webUrl/work/faq/"))
        assertTrue(linkOpensOutside(webView, "https://maps.example/"))
        linkNoAppOpensIsDropped(webView)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun forgotPasswordPageGetsTheEmailAddressAsTyped() {
        val (_, webView) = open(WebViewActivity::class.java, WebViewActivity.get(app, "WEB_FORGOT_PASSWORD", null, null, "sam+work@example.com"))
        // The "+" must come back unchanged, so the address has to be encoded into the URL in a way
        // that parsing reverses exactly.
        assertEquals("sam+work@example.com", Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("email"))
    }

    /** A file picked with no file answers the page with none; a page made again (as on a rotation) keeps working. */
    @Test
    fun filePickingAndARecreatedPage() {
        backend.signIn()
        val content = Uri.parse("content://files/timesheet.pdf")
        val page = webUrl + RemoteConfig.getString(RemoteConfig.WORK_WEB_GET_STARTED)
        for (intent in listOf(WebViewActivity.get(app, "WEB_SUBMIT_HOURS", null, "past-02", null),
            WebViewFullHeightActivity.get(app, WEB_ONBOARDING, page, "past-02", null))) {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            var webView = controller.get().findViewById<WebView>(R.id.snagWebView)
            waitUntil { shadowOf(webView).lastLoadedUrl != null }
            // Visibility before recreation, compared below with the new screen's toolbar.
            val toolbar = controller.get().findViewById<Toolbar>(R.id.toolbar).visibility
            val (code, answers) = chooseFile(controller.get(), webView)
            // An empty result intent has no data, so the page is answered with an empty list.
            controller.get().result(code, Intent())
            assertEquals(listOf(listOf<Uri>()), answers)

            // Made again while the chooser is open: the file comes back to a new screen, which still has its bar, bridge and links.
            chooseFile(controller.get(), webView)
            // recreate destroys the activity and builds a new one while the second chooser is
            // still waiting for its file.
            controller.recreate()
            val activity = controller.get()
            // The first chooser's request code is reused, so the second chooser is expected to use
            // the same code.
            activity.result(code, Intent().setData(content))
            // The old WebView belongs to the destroyed screen, so the new screen's WebView is
            // looked up.
            webView = activity.findViewById(R.id.snagWebView)
            assertEquals(toolbar, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
            assertTrue(linkOpensOutside(webView, "https://maps.example/"))
            val android = shadowOf(webView).getJavascriptInterface("Android")
            // Called by reflection without a cast; finishing sets the result intent with the shift
            // id.
            android.javaClass.getDeclaredMethod("finishWebView").invoke(android)
            assertEquals("past-02", shadowOf(activity).resultIntent.getStringExtra("id"))
        }
    }
}
