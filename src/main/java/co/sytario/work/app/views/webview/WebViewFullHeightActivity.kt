/*
 * Shows a web page full screen for a given view type and URL, and hands back an optional id as the
 * activity result when it closes. The companion's start and get pack the type, URL, id and email
 * into extras. onCreate checks those extras, exposes a JavaScript bridge and loads the page, first
 * replacing cookies with an auth cookie when a token exists. setWebClientAndLoad keeps listed
 * hosts inside the WebView, sends other links to outside apps, and starts a file picker whose
 * pending callback is answered later in onActivityResult. The id, isHijack and the WebView history
 * survive recreation through the saved-state bundle.
 */
package co.sytario.work.app.views.webview

import android.annotation.TargetApi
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

class WebViewFullHeightActivity : AppCompatActivity() {

    /**
     * Request code for the single-Uri picker path; onActivityResult matches it to answer
     * uploadMessage.
     */
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Pending single-Uri picker callback, set by the openFileChooser forms and answered in
     * onActivityResult.
     */
    private var uploadMessage: ValueCallback<Uri>? = null

    /**
     * Request code for the array picker path started by onShowFileChooser.
     */
    private val FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2
    /**
     * Pending array callback from onShowFileChooser, answered in onActivityResult.
     */
    private var uploadMessageForAndroid5: ValueCallback<Array<Uri>>? = null

    /**
     * When true and the WebView has no history left, back shows a snackbar instead of closing. It
     * is kept across recreation.
     */
    var isHijack = false
    /**
     * Returned to the caller as the "id" extra of the RESULT_OK intent; stays null when the extra
     * is missing or empty.
     */
    var id: String? = null

    /**
     * Bridge object exposed to page JavaScript under the name "Android", so a page can call
     * Android.finishWebView(). All fields are copied at onCreate, so a later change to the
     * activity's id is not seen here.
     */
    class WebNoFragAppInterface(val activity: FragmentActivity?, val webViewType: String, val url: String, val id: String?) {
        @JavascriptInterface
        fun finishWebView() {
            // Gives the same result as finishWithParameters, but this path also refreshes the
            // dashboard and logs an event.
            val returnIntent = Intent()
            id?.let { returnIntent.putExtra("id", it)}
            activity?.setResult(Activity.RESULT_OK, returnIntent)
            activity?.finish()

            // Only these two view types trigger a dashboard refresh on close.
            if (webViewType == "WEB_NO_SHOW" || webViewType == "WEB_SUBMIT_HOURS") {
                DataRefreshCoordinator.refreshDashboard()
            }

            // finish() only schedules the close, so this line still runs after it.
            logWebEvent("Web_Finish_Called", webViewType, url, null)
        }
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as an application or service
         * start this screen.
         */
        fun start(context: Context, webViewType: String, webUrl: String? = null, id: String? = null, emailAddress: String? = null) {
            val intent = get(context, webViewType, webUrl, id, emailAddress)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        /**
         * Builds the intent without starting it, so a caller can use startActivityForResult and
         * read the "id" result. Null arguments are left out of the extras, so onCreate reads them
         * back as null.
         */
        fun get(context: Context, webViewType: String, webUrl: String?, id: String?, emailAddress: String?): Intent {
            val webViewBundle = Bundle()
            webViewBundle.putString("webViewType", webViewType)
            if (webUrl != null) {
                webViewBundle.putString("webUrl", webUrl)
            }
            if (id != null) {
                webViewBundle.putString("id", id)
            }
            if (emailAddress != null) {
                webViewBundle.putString("emailAddress", emailAddress)
            }

            val intent = Intent(context, WebViewFullHeightActivity::class.java)
            intent.putExtras(webViewBundle)
            return intent
        }

        /**
         * Null arguments are left out of the bundle. Values go through toEventValue and the event
         * name through toEventKey. Nothing is logged when Services.eventHandler is null.
         */
        fun logWebEvent(eventType: String, webViewType: String?, url: String?, error: String?) {
            val eventBundle = Bundle()
            webViewType?.let { eventBundle.putString("webviewType", it.toEventValue()) }
            error?.let { eventBundle.putString("webviewErrorText", it.toEventValue()) }
            url?.let { eventBundle.putString("webviewUrl", it.toEventValue()) }

            Services.eventHandler?.logEvent(eventType.toEventKey(), eventBundle)   // analytics
        }
    }

    /**
     * The request code tells the single-Uri callback from the array callback. Each chooser outcome
     * answers its callback, with null on cancel or without a file. A recreated activity holds no
     * callback, so there is nothing to answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (resultCode != RESULT_OK) {
                uploadMessage?.onReceiveValue(null)
            } else {
                uploadMessage?.onReceiveValue(intent?.data)
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (resultCode != RESULT_OK) {
                uploadMessageForAndroid5?.onReceiveValue(null)
            } else {
                // Only intent.data is read, so the callback gets a one-element array, or null when
                // no URI came back.
                val resultArray = intent?.data?.let { listOf<Uri>(it).toTypedArray() }
                uploadMessageForAndroid5?.onReceiveValue(resultArray)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_full_height)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_x_white))
        toolbar.setNavigationOnClickListener {
            finishWithParameters()
        }

        // Runs on every creation, so a recreated page keeps its toolbar, bridge and clients. On
        // recreation nothing is logged, and the WebView is restored in onRestoreInstanceState and
        // is not loaded again here.
        // Missing extras or WEB_UNKNOWN stop the screen at once rather than opening a blank
        // page.
        if (intent.extras == null || intent.extras!!.getString("webViewType") == "WEB_UNKNOWN") {
            throw Exception("webview type must be specified")
        }

        var url: String
        // A missing webViewType key returns null, which does not equal "WEB_UNKNOWN", so it passes
        // the check above and gets that fallback here.
        val webViewType = intent.extras?.getString("webViewType") ?: "WEB_UNKNOWN"
        // With the "" default, a missing key and an empty value are treated the same, and id stays
        // null in both cases.
        val idExtra = intent.extras?.getString("id", "")
        if (!idExtra.isNullOrEmpty()) {
            this.id = idExtra
        }

        val isOnboarding = webViewType == "WEB_ONBOARDING"
        if (isOnboarding) {
            // Onboarding requires webUrl; without it the !! throws a NullPointerException.
            url = intent.extras!!.getString("webUrl")!!
            isHijack = false
        }
        else {
            url = intent.extras?.getString("webUrl") ?: throw Exception("Tried to open empty url")
        }

        // Only onboarding shows the toolbar and its close icon. Other types close through the back
        // key or the JavaScript bridge.
        val toolbarVisibility = if (isOnboarding) {
            View.VISIBLE
        } else {
            View.GONE
        }
        toolbar.visibility = toolbarVisibility

        val myWebView: WebView = findViewById(R.id.snagWebView)

        myWebView.settings.builtInZoomControls = true
        myWebView.settings.setSupportZoom(true)

        // A plain client is set first and replaced by setWebClientAndLoad, either at the end of
        // onCreate or later in the cookie callback.
        myWebView.webViewClient = WebViewClient()
        myWebView.settings.javaScriptEnabled = true
        // The bridge gets the URL before the header parameters are added below, so its
        // Web_Finish_Called event logs the bare URL.
        myWebView.addJavascriptInterface(
            WebNoFragAppInterface(this, webViewType, url, id),
            "Android"
        )

        if (savedInstanceState == null) {
            // Logged only on first creation, so rotation does not count a second view.
            Services.eventHandler?.logIfPushEvent(intent)

            logWebEvent("Web_View", webViewType, url, null)
        }

        if (isOnboarding) {
            for (header in Network.getHeadersMap()) {
                url += if (!url.contains("?")) "?" else "&"
                url += "${header.key.replace("-", "")}=${header.value}"
            }
        }

        // A null token skips the cookie step and loads straight away.
        val token = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken

        if (savedInstanceState != null) {
            // Installs the clients without loading, because onRestoreInstanceState brings back the
            // page and its history.
            setWebClientAndLoad(url, false)
        }
        else if (token != null) {
            // Loading waits until the cookie clear and the cookie write have both finished, so the
            // first request carries the new cookie.
            setAuthCookie(token) {
                setWebClientAndLoad(url)
            }
        }
        else {
            setWebClientAndLoad(url)
        }
    }

    /**
     * With load false, only the clients are replaced and the current page is left alone.
     */
    private fun setWebClientAndLoad(url: String, load: Boolean = true) {
        val myWebView: WebView = findViewById(R.id.snagWebView)

        myWebView.webViewClient = object : WebViewClient() {
            // The older String overload and the request-based overload both hand off to handleUri.
            // Returning false lets the WebView load the link; returning true means the link was
            // handed to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return this.handleUri(Uri.parse(url))
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return this.handleUri(request?.url)
            }

            // Remote config is read on every navigation. A listed host stays in the WebView. A
            // null URI, a URI with no host, or a host not on the list goes to an ACTION_VIEW
            // intent.
            private fun handleUri(uri: Uri?): Boolean {
                if (uri != null) {
                    val uriHost = uri.host

                    val webBaseUrl = RemoteConfig.getString("s_work_web_url")
                    val cookieBaseUrl = RemoteConfig.getString("s_work_web_cookie")
                    val whitelist = listOf(webBaseUrl, cookieBaseUrl, "snag.work")

                    if (uriHost != null) {
                        for (whitelistItem in whitelist) {
                            if (isHostAllowed(uriHost, whitelistItem)) {
                                return false
                            }
                        }
                    }
                }

                // With no app for the link, nothing opens.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }

            private fun isHostAllowed(host: String, whitelistItem: String): Boolean {
                val itemHost = (Uri.parse(whitelistItem).host ?: whitelistItem.substringBefore("/"))
                    .substringBefore(":")
                    .trimStart('.')
                // An empty entry allows no host at all.
                if (itemHost.isEmpty()) {
                    return false
                }
                // Matches the host itself or any subdomain: "app.snag.work" ends with ".snag.work"
                // and stays, while "notsnag.work" lacks the dot and goes outside.
                return host.equals(itemHost, ignoreCase = true) ||
                    host.endsWith(".$itemHost", ignoreCase = true)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // The request-based overload calls super, which can reach this older one. The
                // version check makes each error get logged by only one overload.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    logWebEvent("Web_Error", null, "$failingUrl", "$errorCode $description")
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // On M and later, errors are logged here for every failing request, subresources
                // included.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    logWebEvent("Web_Error", null, "${request?.url}", "${error?.errorCode} ${error?.description}")
                }
                super.onReceivedError(view, request, error)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs for each finished page, including pages reached through redirects inside
                // the WebView.
                url?.let { logWebEvent("Web_PageLoaded", null, it, null) }
                super.onPageFinished(view, url)
            }
        }

        myWebView.webChromeClient = object : WebChromeClient() {
            // Every openFileChooser form stores the callback and opens a chooser for any openable
            // file. The accept type and capture arguments are not used.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                uploadMessage = uploadMsg
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(intent, "File Chooser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String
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

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The callback is kept until onActivityResult answers it.
                uploadMessageForAndroid5 = filePathCallback
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser")
                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5)
                // Returning true promises the WebView that filePathCallback will be answered.
                return true
            }
        }

        if (load) {
            myWebView.loadUrl(url)
        }
    }

    /**
     * Clears every cookie in the WebView store, not just this domain's. It then sets the "u"
     * cookie on the configured cookie domain, and runs callback only after the write completes.
     */
    private fun setAuthCookie(authToken: String, callback: () -> Unit) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val webDomain = RemoteConfig.getString("s_work_web_cookie")

        cookieManager.removeAllCookies {
            val newCookie = "u=${getBase64TokenAndId(authToken)}"
            cookieManager.setCookie(webDomain, newCookie) {
                callback()
            }
        }
    }

    internal fun getBase64TokenAndId(authToken: String): String {
        // The token is URL-encoded and placed in a one-field JSON object, so "ab+c" becomes {
        // "id":"ab%2Bc" }. NO_WRAP keeps the Base64 text on one line so it fits in a cookie value.
        val authTokenJson = "{ \"id\":\"${URLEncoder.encode(authToken, "UTF-8")}\" }"
        return Base64.encodeToString(authTokenJson.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     * Bundle key for isHijack in the saved state.
     */
    private val IS_HIJACK = "isHijack"
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_HIJACK, isHijack)
        outState.putString("id", id)
        val myWebView: WebView = findViewById(R.id.snagWebView)
        // The WebView writes its back/forward list into the same bundle as the keys above.
        myWebView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // This runs after onCreate, so the saved id replaces the one read from the extras.
        // restoreState brings back the page that onCreate chose not to load.
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState?.let {
            isHijack = it.getBoolean(IS_HIJACK)
            id = it.getString("id")
            val myWebView: WebView = findViewById(R.id.snagWebView)
            myWebView.restoreState(it)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is handled only on key-down and always consumed. Other keys fall through to the
        // default.
        if (event.action == KeyEvent.ACTION_DOWN) {

            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    val myWebView: WebView = findViewById(R.id.snagWebView)

                    // Web history is stepped back first; the screen closes only when none is left
                    // and isHijack is false.
                    if (myWebView.canGoBack()) {
                        myWebView.goBack()
                    } else if (!isHijack) {
                        finishWithParameters()
                    }
                    else {
                        // The snackbar is attached to the fragmentContainer layout and tells the
                        // user to finish the form.
                        Snackbar
                            .make(findViewById<LinearLayout>(R.id.fragmentContainer), getString(R.string.hijack_you_must_complete_this_form_to_continue), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(this, R.color.floPinkLight))
                            .also { it.view.setBackgroundColor(ContextCompat.getColor(this, R.color.black80)) }
                            .show()
                    }

                    return true
                }
            }

        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shared by the toolbar close icon and the back key. It gives the same OK result as the
     * bridge, but without the dashboard refresh or the log.
     */
    private fun finishWithParameters() {
        val returnIntent = Intent()
        id?.let { returnIntent.putExtra("id", it) }
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
