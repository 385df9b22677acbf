/*
 * Shows a sign-in page in a WebView, turns its redirect into an app login, then sends the user on.
 * onCreate reads the dashboard flag and starts the chain setAuthCookie then createWebview, so the
 * page loads only after all cookies are cleared and the encoded token cookie is set.
 * AuthWebViewClient catches the redirect URL and hands its sut parameter to the authentication
 * service, while links outside the login site go out through webViewClientCallback. While resumed,
 * the activity listens for login results and opens the document screen or the dashboard, or simply
 * finishes.
 */
package co.sytario.work.app.views.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.authentication.AuthenticationLoginServiceResult
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.main.DASHBOARD_TAB
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.pactsafe.PactSafeActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_authentication_web.*

import java.net.URLEncoder

class AuthenticationWebActivity : AppCompatActivity() {

    /**
     * Opens the system viewer for links the WebView client refuses to load in the app.
     */
    private val webViewClientCallback = object : WebViewClientCallback {
        override fun openExternalBrowser(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }
    }
    /**
     * Stays true unless the launching intent set the extra to false; finishOrShowMain uses it to
     * choose between opening the dashboard and simply finishing.
     */
    private var directUserToDashboardOnFinish = true
    private val disposables = CompositeDisposable()

    companion object {

        // With clearBackstack, the new-task and clear-top flags are added; startWithClearBackstack
        // behaves like calling this with true for both flags.
        fun start(context: Context, directUserToDashboard: Boolean, clearBackstack: Boolean = false) {
            val intent = Intent(context, AuthenticationWebActivity::class.java)
            intent.putExtra("key_direct_user_to_dash", directUserToDashboard)
            if (clearBackstack) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
        }

        fun startWithClearBackstack(context: Context) {
            val intent = Intent(context, AuthenticationWebActivity::class.java)
            intent.putExtra("key_direct_user_to_dash", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }

        // Uses the same extra as start, but the caller gets a result under requestCode, and no
        // back-stack flags are added.
        fun startForResult(activity: Activity, directUserToDashboard: Boolean, requestCode: Int) {
            val intent = Intent(activity, AuthenticationWebActivity::class.java)
            intent.putExtra("key_direct_user_to_dash", directUserToDashboard)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the subscription here means login results are handled only while this screen is
        // resumed; onResume subscribes again.
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()
        disposables.add(Services.authenticationService.loginResults()
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it is AuthenticationLoginServiceResult.Success) {
                    // A non-empty document list opens PactSafeActivity with a copy of the list and
                    // finishes this screen; otherwise finishing follows the dashboard flag. A
                    // non-success result shows a toast before that.
                    if (it.requiredDocuments.isNullOrEmpty().not()) {
                        val intent = Intent(baseContext, PactSafeActivity::class.java)
                        val requiredDocs = ArrayList(it.requiredDocuments)
                        intent.putParcelableArrayListExtra("key_documents", requiredDocs)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    } else {
                        finishOrShowMain()
                    }
                } else {
                    Toast.makeText(baseContext, R.string.oh_no, Toast.LENGTH_LONG).show()
                    finishOrShowMain()
                }
            }
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras and a missing key both give true.
        directUserToDashboardOnFinish = intent.extras?.getBoolean("key_direct_user_to_dash", true)
            ?: true
        // The WebView is set up on every creation: a recreated activity keeps no page, so the
        // sign-in page is loaded again.
        initializeWebView()
    }

    private fun finishOrShowMain() {
        if (directUserToDashboardOnFinish) {
            startActivity(MainActivity.get(baseContext, DASHBOARD_TAB))
            finish()
        } else {
            finish()
        }
    }

    private fun initializeWebView() {
        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken ?: ""
        // This runs asynchronously: the layout and the page appear only after both cookie
        // callbacks have returned.
        setAuthCookie(authToken) {
            createWebview()
        }
    }

    private fun setAuthCookie(authToken: String, callback: () -> Unit) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val webDomain = RemoteConfig.getString("s_work_web_cookie")
        // Every stored cookie is removed first, then a single cookie named u is set for the
        // remote-config domain; the WebView is created only in the last callback.
        cookieManager.removeAllCookies {
            val cookie = "u=${getBase64TokenAndId(authToken)}"
            cookieManager.setCookie(webDomain, cookie) {
                callback()
            }
        }
    }

    /**
     * URL-encodes the token, puts it in the id field of a small JSON object and Base64-encodes
     * that without line breaks; for the token a b, the JSON is { "id":"a+b" }.
     */
    private fun getBase64TokenAndId(authToken: String): String {
        return Base64.encodeToString("{ \"id\":\"${URLEncoder.encode(authToken, "UTF-8")}\" }".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    private fun createWebview() {
        setContentView(R.layout.activity_authentication_web)
        val signInUrl = RemoteConfig.getString("s_sign_in_url")
        authWebView.settings.javaScriptEnabled = true
        authWebView.settings.setSupportMultipleWindows(false)
        authWebView.webViewClient = AuthWebViewClient(webViewClientCallback)
        authWebView.loadUrl(signInUrl)
    }

    private class AuthWebViewClient(val webViewClientCallback: WebViewClientCallback) : WebViewClient() {

        // The redirect URL carries the sign-in token; pages outside the login site open externally.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val redirectUrl = RemoteConfig.getString("s_login_redirect_url")
            val baseUrl = RemoteConfig.getString("s_login_base_url")
            // The redirect check runs first and both prefix checks ignore case, so a redirect URL
            // under the base URL still logs in. A missing sut is passed as an empty string, and
            // the service's result reaches the subscription made in onResume.
            if (request != null && request.url.toString().startsWith(redirectUrl, true)) {
                Services.authenticationService.attemptToLoginWithSut(request.url.getQueryParameter("sut") ?: "")
                return true
            } else if (request != null && !request.url.toString().startsWith(baseUrl, true)) {
                webViewClientCallback.openExternalBrowser(request.url.toString())
                return true
            }
            // Null requests and URLs under the base URL fall through to default loading.
            return super.shouldOverrideUrlLoading(view, request)
        }
    }
}
