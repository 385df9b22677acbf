/*
 * Lets the WebView client hand URLs back to its hosting activity.
 */
package co.sytario.work.app.views.webview

interface WebViewClientCallback {
    fun openExternalBrowser(url: String)
}
