/*
 * Analytics logging contract covering plain named events, MVI events and results, name-only
 * events, and push taps read from an Intent.
 */
package co.sytario.work.app.services.events

import android.content.Intent
import android.os.Bundle

import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult

interface IEventHandler {

    fun logEvent(eventName: String, params: Bundle? = null)
    fun logEvent(event: MVIEvent, loggedEventName: String)
    fun logResult(result: MVIResult, loggedResultName: String)
    fun logObfuscatedEvent(loggedEventName: String)
    fun logIfPushEvent(intent: Intent)
}
