/*
 * Sends analytics events to Firebase Analytics. Named events with an optional bundle pass straight
 * through, while MVI events and results are flattened from their toString text into string
 * parameters. logIfPushEvent reads notification extras from an Intent and logs a push-tap event
 * through the shared Services.eventHandler rather than through this instance. The constants give
 * callers shared event and parameter names.
 */
package co.sytario.work.app.services.events

import android.content.Context
import android.content.Intent
import android.os.Bundle

import co.sytario.work.app.services.Services

import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult
import com.google.firebase.analytics.FirebaseAnalytics

const val EVENT_LOGGING_ERROR = "EventLoggingError"

const val NETWORK_FAILURE = "NetworkFailure"
const val PACTSAFE_FETCH_FAILURE = "PactSafeFetchFailure"

const val WEBVIEW_PAGE_LOADED = "Web_PageLoaded"
const val WEBVIEW_FINISH = "Web_Finish_Called"
const val WEBVIEW_ERROR = "Web_Error"
const val WEBVIEW_IMPRESSION = "Web_View"

const val WEBVIEW_URL = "webviewUrl"
const val WEBVIEW_TYPE = "webviewType"
const val WEBVIEW_ERROR_TEXT = "webviewErrorText"

const val NOTIFICATION_RECEIVED = "Push_Received"
const val NOTIFICATION_TYPE = "notificationType"
const val NOTIFICATION_SHIFT_ID = "shiftId"

const val REQUEST_URL = "requestUrl"
const val RESPONSE_CODE = "responseCode"

class EventHandler(val context: Context) : IEventHandler {

    private val firebaseAnalytics : FirebaseAnalytics? = FirebaseAnalytics.getInstance(context)

    override fun logEvent(eventName: String, params: Bundle?) {
        firebaseAnalytics?.logEvent(eventName, params)
    }

    override fun logEvent(event: MVIEvent, loggedEventName: String) {
        hackyLog(event, loggedEventName)
    }

    override fun logResult(result: MVIResult, loggedResultName: String) {
        hackyLog(result, loggedResultName)
    }

    // Turns the "Name(key=value, key=value)" form of toString() into event parameters.
    private fun hackyLog(target: Any, eventName: String) {
        // For example, "Clicked(id=5, name=a)" yields id→"5" and name→"a". The first ")" ends the
        // parameter list. Text without both brackets logs an empty bundle. A part with no "="
        // becomes both the key and the value.
        val targetString = target.toString()
        val bundle = Bundle()
        if (targetString.contains("(") && targetString.contains(")")) {
            val paramsString = targetString.substringAfter("(").substringBefore(")")
            val paramsSplit = paramsString.split(", ")
            paramsSplit.forEach {
                val key = it.substringBefore("=")
                val value = it.substringAfter("=")
                bundle.putString(key, value)
            }
        }
        firebaseAnalytics?.logEvent(eventName, bundle)
    }

    /**
     * Only the name is recorded, together with an empty parameter bundle.
     */
    override fun logObfuscatedEvent(loggedEventName: String) {
        val bundle = Bundle()
        firebaseAnalytics?.logEvent(loggedEventName, bundle)
    }

    override fun logIfPushEvent(intent: Intent) {
        val pushType = intent.getStringExtra("KEY_NOTIFICATION_TYPE")
        // The push tap is logged only when a notification type is present and the shared handler
        // is set, and the shift ID is added only if the Intent carries one.
        if (!pushType.isNullOrEmpty() && Services.eventHandler != null) {
            val bundle = Bundle()
            bundle.putString("KEY_NOTIFICATION_TYPE", pushType)
            intent.getStringExtra("KEY_SHIFT_ID")?.let {
                bundle.putString("KEY_SHIFT_ID", it)
            }
            Services.eventHandler?.logEvent("Push_Tap", bundle)
        }
    }
}
