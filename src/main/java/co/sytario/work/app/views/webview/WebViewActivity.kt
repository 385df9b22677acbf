/*
 * Shows a web page inside a WebView. The page is picked by a type string in the launching intent,
 * and its URL comes either from RemoteConfig values or from a URL passed in. onCreate reads the
 * extras, attaches the JavaScript bridge and then calls setWebClientAndLoad, which installs the
 * navigation and file-chooser clients and loads the page. When an auth token exists, setAuthCookie
 * runs first, and loading waits for its callback. The chrome client stores the page's file
 * callback in a field that onActivityResult answers later. isHijack and id survive recreation
 * through the saved-state bundle, and both the toolbar's back arrow and the bridge's finishWebView
 * hand id back as the activity result.
 */
package co.sytario.work.app.views.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import co.sytario.work.app.R
import co.sytario.work.app.extensions.toEventKey
import co.sytario.work.app.extensions.toEventValue
import co.sytario.work.app.services.Network
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.coordinators.DataRefreshCoordinator
import co.sytario.work.app.services.startup.RemoteConfig

import com.google.android.material.snackbar.Snackbar

import java.net.URLEncoder

class WebViewActivity : AppCompatActivity() {

    /**
     * Set by the three openFileChooser entry points and answered with a single Uri in
     * onActivityResult for FILECHOOSER_RESULTCODE.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Set by onShowFileChooser and answered with an array for
     * FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
     */
    private var uploadMessageForAndroid5: ValueCallback<Array<Uri>>? = null
    /**
     * Bundle key under which onSaveInstanceState stores isHijack.
     */
    private val IS_HIJACK = "isHijack"
    /**
     * Filled from the "id" extra only when it is non-empty, returned to the caller in the result
     * intent, and restored after recreation.
     */
    var id: String? = null
    /**
     * When true, Back with no WebView history shows a snackbar instead of finishing. Only
     * WEB_SUBMIT_HOURS and WEB_NO_SHOW set it to true.
     */
    var isHijack = false

    companion object {
        /**
         * The two request codes tell onActivityResult which stored callback to answer.
         */
        private const val FILECHOOSER_RESULTCODE = 1
        private const val FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the screen, but a caller using
         * this path gets no result back.
         */
        fun start(context: Context, webViewType: String, webUrl: String? = null, id: String? = null, emailAddress: String? = null) {
            val intent = get(context, webViewType, webUrl, id, emailAddress)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        /**
         * Only non-null optional values are put into the extras, so onCreate finds the key missing
         * and falls back to its own default.
         */
        fun get(context: Context, webViewType: String, webUrl: String?, id: String?, emailAddress: String?): Intent {
            val extras = Bundle()
            extras.putString("webViewType", webViewType)
            if (webUrl != null) {
                extras.putString("webUrl", webUrl)
            }
            if (id != null) {
                extras.putString("id", id)
            }
            if (emailAddress != null) {
                extras.putString("emailAddress", emailAddress)
            }
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtras(extras)
            return intent
        }

        /**
         * Each non-null argument becomes a bundle entry passed through toEventValue, and the name
         * passes through toEventKey. When Services.eventHandler is null, nothing is logged.
         */
        fun logWebEvent(eventType: String, webViewType: String?, url: String?, error: String?) {
            val eventBundle = Bundle()
            if (webViewType!= null) {
                eventBundle.putString("webviewType", webViewType.toEventValue())
            }
            if (error != null) {
                eventBundle.putString("webviewErrorText", error.toEventValue())
            }
            if (url != null) {
                eventBundle.putString("webviewUrl", url.toEventValue())
            }
            Services.eventHandler?.logEvent(eventType.toEventKey(), eventBundle)
        }
    }

    /**
     * The request code picks the callback: the legacy entry points take one Uri, onShowFileChooser
     * takes an array. A cancelled pick, or one without a file, still reports null so the page learns
     * the selection ended. A recreated activity holds no callback, so there is nothing to answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (resultCode != Activity.RESULT_OK) {
                uploadMessage?.onReceiveValue(null)
            } else {
                uploadMessage?.onReceiveValue(intent?.data)
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (resultCode != Activity.RESULT_OK) {
                uploadMessageForAndroid5?.onReceiveValue(null)
            } else {
                uploadMessageForAndroid5?.onReceiveValue(intent?.data?.let { arrayOf(it) })
            }
        }

        // The base class still sees every result after the callbacks are answered.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            finishWithParameters()
        }

        // Runs on every creation, so a recreated page keeps its toolbar, bridge and clients. Only a
        // first creation logs and loads; on recreation, onRestoreInstanceState brings back the
        // WebView history, isHijack and id instead of loading again.
        if (intent.extras!= null) {

            // A missing type turns into "WEB_UNKNOWN", which the check below rejects by throwing.
            val webViewType = intent.extras?.getString("webViewType") ?: "WEB_UNKNOWN"
            if (webViewType != "WEB_UNKNOWN") {

                // An empty or missing id leaves this.id unchanged, so the result intent then
                // carries no id extra.
                val id = intent.extras?.getString("id", "")
                if (!id.isNullOrEmpty()) {
                    this.id = id
                }

                // showTitle controls the toolbar, and isSnagWebUrl controls whether header
                // parameters are appended to the URL. Only the else branch clears isSnagWebUrl.
                var showTitle = false
                var webUrl: String
                var isSnagWebUrl = true
                when (webViewType) {
                    "WEB_PROFILE" -> {
                        webUrl = intent.extras?.getString("webUrl") ?: ""
                        isHijack = false
                        showTitle = true
                    }
                    "WEB_BRAND_TRAINING" -> {
                        webUrl = intent.extras?.getString("webUrl") ?: ""
                        isHijack = false
                        showTitle = true
                    }
                    "WEB_SUBMIT_HOURS" -> {
                        // The id extra is formatted into the RemoteConfig path template and
                        // appended to the base web URL. A missing id formats as an empty string.
                        webUrl = RemoteConfig.getString("s_work_web_url") + String.format(RemoteConfig.getString("a_work_web_clockout"), intent.extras?.getString("id", ""))
                        isHijack = true
                    }
                    "WEB_NO_SHOW" -> {
                        webUrl = RemoteConfig.getString("s_work_web_url") + String.format(RemoteConfig.getString("a_work_web_no_show"), intent.extras?.getString("id", ""))
                        isHijack = true
                    }
                    "WEB_CONTACT_US" -> {
                        webUrl = RemoteConfig.getString("s_work_web_url") + RemoteConfig.getString("s_work_web_contact_us")
                        isHijack = false
                        showTitle = true
                    }
                    "WEB_FORGOT_PASSWORD" -> {
                        // The email is URL-encoded before formatting, so "a+b@c" becomes
                        // "a%2Bb%40c" and cannot break the query.
                        webUrl = RemoteConfig.getString("s_work_web_url") + String.format(RemoteConfig.getString("a_work_web_forgot_password"), URLEncoder.encode(intent.extras?.getString("emailAddress", "") ?: "", "UTF-8"))
                        // This branch and WEB_UPLOAD_DOCUMENT leave isHijack untouched, so on a
                        // first creation it stays false.
                        showTitle = true
                    }
                    "WEB_UPLOAD_DOCUMENT" -> {
                        webUrl = RemoteConfig.getString("s_work_web_url") + RemoteConfig.getString("s_upload_document")
                        showTitle = true
                    }
                    else -> {
                        // Any other type, such as a plain link, needs a webUrl extra. Without one,
                        // creation throws.
                        webUrl = intent.extras?.getString("webUrl") ?: throw Exception("Tried to open empty url")
                        isSnagWebUrl = false
                    }
                }

                // The toolbar, and with it the back arrow, appears only for types that set
                // showTitle.
                toolbar.visibility = if (showTitle) View.VISIBLE else View.GONE

                val webSettings = findViewById<WebView>(R.id.snagWebView).settings

                findViewById<WebView>(R.id.snagWebView).settings.builtInZoomControls = true
                findViewById<WebView>(R.id.snagWebView).settings.setSupportZoom(true)

                // A plain client for now; setWebClientAndLoad replaces it with the one that routes
                // links and logs.
                findViewById<WebView>(R.id.snagWebView).webViewClient = WebViewClient()
                webSettings.javaScriptEnabled = true
                // The bridge is exposed to page script as "Android". It captures the type, the URL
                // before header parameters are added, and the current id.
                findViewById<WebView>(R.id.snagWebView).addJavascriptInterface(WebNoFragAppInterface(this, webViewType, webUrl, this.id), "Android")
                // Skipped on recreation so a rotation doesn't log the push and the view a second
                // time.
                if (savedInstanceState == null) {
                    Services.eventHandler?.logIfPushEvent(intent)
                    logWebEvent("Web_View", webViewType, webUrl, null)
                }

                var newUrl = webUrl
                if (isSnagWebUrl) {
                    // Example: "base/a" with headers {"X-Id": "5", "App-Version": "2"} becomes
                    // "base/a?XId=5&AppVersion=2". Hyphens are dropped from keys, and values are
                    // appended as they are.
                    Network.getHeadersMap().forEach { (key, value) ->
                        if (!newUrl.contains("?")) {
                            newUrl += "?"
                        } else {
                            newUrl += "&"
                        }
                        val keyParam = key.replace("-", "")
                        newUrl += "$keyParam=$value"
                    }
                }

                // With a token, loading waits until the cookie is written so the first request
                // carries it; without one the page loads at once. A recreated page only gets its
                // clients back.
                if (savedInstanceState != null) {
                    // load is false because onRestoreInstanceState restores the page history and
                    // the WebView shows it without a fresh load.
                    setWebClientAndLoad(newUrl, false)
                } else {
                    Services.authenticationCoordinator?.authenticationIdAndToken?.authToken?.let {
                        setAuthCookie(it) {
                            setWebClientAndLoad(newUrl)
                        }
                    } ?: setWebClientAndLoad(newUrl)
                }
            } else {
                throw Exception("webview type must be specified")
            }
        } else {
            throw Exception("webview type must be specified")
        }
    }

    /**
     * Installs the clients on every call. With load false, as on recreation, the current pages are
     * kept.
     */
    private fun setWebClientAndLoad(url: String, load: Boolean = true) {
        findViewById<WebView>(R.id.snagWebView).webViewClient = object: WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUri(Uri.parse(url))
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUri(request?.url)
            }

            private fun handleUri(uri: Uri?): Boolean {
                // The host is lowercased so matching ignores case. A URI with no host skips the
                // check and is handed to ACTION_VIEW.
                val host = uri?.host?.toLowerCase()

                host?.let {
                    // Example: host "m.snag.work" matches "snag.work" through the ".snag.work"
                    // suffix, while "notsnag.work" does not, because the dot is required.
                    listOf(RemoteConfig.getString("s_work_web_url"), RemoteConfig.getString("s_work_web_cookie"), "snag.work", "snagajob.com").forEach { api ->
                        val apiHost = hostOf(api)
                        if (apiHost.isNotEmpty() && (it == apiHost || it.endsWith(".$apiHost"))) {
                            // WebView will recognize this as a navigation by itself because
                            // the  WebView was the one that originally generated it
                            return false
                        }
                    }
                }
                // Otherwise use the browser; with no app for the link, nothing opens.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }

            private fun hostOf(value: String): String {
                val host = if (value.contains("://")) {
                    Uri.parse(value).host ?: ""
                } else {
                    value.substringBefore("/").substringBefore(":")
                }
                return host.toLowerCase().trimStart('.')
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // This older overload logs only below M, so on M and later the request-based
                // overload does the logging and an error is not counted twice.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    logWebEvent("Web_Error", null, failingUrl.toString(), "$errorCode $description")
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The overload is only called on M and later, so this check matches the
                    // annotation.
                    logWebEvent("Web_Error", null, request?.url.toString(), "${error?.errorCode} ${error?.description}")
                }
                super.onReceivedError(view, request, error)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Logs each URL the WebView reports as finished, including header parameters when
                // they were added.
                url?.let { logWebEvent("Web_PageLoaded", null, it, null) }
                super.onPageFinished(view, url)
            }
        }

        findViewById<WebView>(R.id.snagWebView).webChromeClient = object: WebChromeClient() {
            // Legacy file chooser entry points, not part of the public WebChromeClient API
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                // Each entry point overwrites the stored callback, so only the latest request is
                // answered.
                uploadMessage = uploadMsg
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(intent, "File Chooser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                uploadMessage = uploadMsg
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(intent, "File Chooser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            // Same flow as the two forms above. All three share FILECHOOSER_RESULTCODE and open
            // any file type.
            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String,
                capture: String
            ) {
                uploadMessage = uploadMsg
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(intent, "File Chooser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView the app will answer filePathCallback.
                // onActivityResult answers it, with null on cancel.
                uploadMessageForAndroid5 = filePathCallback
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                // fileChooserParams is not read: any type is allowed and at most one Uri comes
                // back.
                contentSelectionIntent.type = "*/*"

                val intent = Intent(Intent.ACTION_CHOOSER)
                intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                intent.putExtra(Intent.EXTRA_TITLE, "File Chooser")

                startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5)
                return true
            }
        }

        if (load) {
            findViewById<WebView>(R.id.snagWebView).loadUrl(url)
        }
    }

    /**
     * removeAllCookies clears every WebView cookie before the "u" cookie is set for the
     * RemoteConfig domain. callback runs in setCookie's completion, and the Boolean success flag
     * is not checked.
     */
    private fun setAuthCookie(authToken: String, callback: () -> Unit) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val webDomain = RemoteConfig.getString("s_work_web_cookie")
        cookieManager.removeAllCookies {
            // Load webview from callback once cookie is set
            cookieManager.setCookie(webDomain, "u=${getBase64TokenAndId(authToken)}", ValueCallback<Boolean> {
                callback.invoke()
            })
        }
    }

    /**
     * Example: token "a b" is URL-encoded to "a+b", wrapped as { "id":"a+b" }, then Base64-encoded
     * with NO_WRAP so the cookie value has no line breaks.
     */
    private fun getBase64TokenAndId(authToken: String) : String {
        val json = "{ \"id\":\"" + URLEncoder.encode(authToken, "UTF-8") + "\" }"
        return Base64.encodeToString(json.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onRestoreInstanceState, which runs after onCreate, so the saved values
        // override whatever onCreate set.
        outState.putBoolean(IS_HIJACK, isHijack)
        outState.putString("id", id)
        // saveState keeps the back/forward list, which lets recreation show the pages without
        // loading again.
        findViewById<WebView>(R.id.snagWebView).saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            isHijack = savedInstanceState.getBoolean(IS_HIJACK)
            id = savedInstanceState.getString("id")
            // By this point onCreate has already installed the clients with load set to false, so
            // the restored history is the only content.
            findViewById<WebView>(R.id.snagWebView).restoreState(savedInstanceState)
        }
    }

    // Handle the Back key press
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN)
        // Check if the key event was the Back button and if there's history
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back first walks the WebView history and leaves the screen only when no history
                // is left.
                if (findViewById<WebView>(R.id.snagWebView).canGoBack()) {
                    findViewById<WebView>(R.id.snagWebView).goBack()
                } else {
                    if (!isHijack) {
                        finishWithParameters()
                    } else {
                        Snackbar.make(findViewById<LinearLayout>(R.id.fragmentContainer), getString(R.string.hijack_you_must_complete_this_form_to_continue), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(this, R.color.floPinkLight))
                            .also { snackbar: Snackbar ->
                                snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.black80))
                            }
                            .show()
                    }
                }
                // Return true if it was handled so you know that it was taken care of.
                return true
            }

        // Otherwise fall back to the default key handling
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shared by the toolbar arrow and Back. The result is always RESULT_OK, with an id extra only
     * when one is known.
     */
    private fun finishWithParameters() {
        val intent = Intent()

        this.id?.let {id ->
            intent.putExtra("id", id)
        }

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    class WebNoFragAppInterface(
        val activity: FragmentActivity?,
        val webViewType: String,
        val url: String,
        val id: String?) {
        @JavascriptInterface
        fun finishWebView() {
            val intent = Intent()

            this.id?.let {id ->
                intent.putExtra("id", id)
            }
            // activity is nullable, so with none, finishing is skipped but the refresh and the log
            // still run.
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()

            // The dashboard is refreshed only after the two forms that set isHijack.
            if (webViewType == "WEB_NO_SHOW" || webViewType == "WEB_SUBMIT_HOURS") {
                DataRefreshCoordinator.refreshDashboard()
            }

            // Logs the URL captured in onCreate, which has no header parameters.
            logWebEvent("Web_Finish_Called", webViewType, url, null)
        }
    }
}
