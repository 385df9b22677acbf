/*
 * Stores the user id and token in a private shared-preferences file and relays
 * unauthorized-response events to subscribers. Every read and write opens the same preferences
 * file by name, so the getter, setUserDetailsOnDisk and the clearing path all share one store.
 * Credentials are cleared as soon as an unauthorized response is published, but the event reaches
 * subscribers only through a debounced stream.
 */
package co.sytario.work.app.services.coordinators

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class AuthenticationCoordinator(val context: Context)
    : IAuthenticationCoordinator
{
    // PublishSubject: only subscribers present when an event is published receive it, and nothing
    // is replayed.
    private val unauthorizedRequests = PublishSubject.create<Any>()
    private val CURRENT_TOKEN = "key_token"

    private val CURRENT_USER_ID = "key_user_id"

    private val DEFAULT_UNAUTHORIZED_STREAM_DEBOUNCE = 500
    
    private val KEY_AUTHENTICATION_PREFERENCES = "key_authentication_preferences"

    // Reads from disk on each access; if nothing is stored, both fields come back as empty
    // strings.
    override val authenticationIdAndToken: AuthenticationData get() {
        val sharedPreferences = context.getSharedPreferences(KEY_AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE)
        
        var userId = ""
        var authToken = ""
        sharedPreferences?.apply { 
            userId = getString(CURRENT_USER_ID, "")
            authToken = getString(CURRENT_TOKEN, "") 
        }
        
        return AuthenticationData(userId, authToken)
    }
    
    override fun setUserDetailsOnDisk(memberId: String?, token: String?) {
        val sharedPreferences = context.getSharedPreferences(KEY_AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE)
        sharedPreferences?.edit()
                ?.putString(CURRENT_USER_ID, memberId)
                ?.putString(CURRENT_TOKEN, token)
                ?.apply()
    }
    
    override fun publishUnauthorizedResponse() {
        // Clearing runs on every call before debouncing, so credentials are gone even when this
        // event is later merged with others.
        clearCredentialsFromDisk()
        unauthorizedRequests.onNext(Any())
    }
    
    override fun unauthorizedResponses(): Observable<Any> {
        // Emits only after 500 ms with no new event, on RxJava's computation scheduler. For
        // example, three calls 100 ms apart yield one emission, 500 ms after the third.
        return unauthorizedRequests
                .debounce(DEFAULT_UNAUTHORIZED_STREAM_DEBOUNCE.toLong(), TimeUnit.MILLISECONDS)
    }

    override fun logout() {
        clearCredentialsFromDisk()
    }

    private fun clearCredentialsFromDisk()
    {
        val sharedPreferences = context.getSharedPreferences(KEY_AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE)
        sharedPreferences?.edit()
                ?.putString(CURRENT_USER_ID, "")
                ?.putString(CURRENT_TOKEN, "")
                ?.apply()
    }

    data class AuthenticationData(val userId: String, val authToken: String)
}
