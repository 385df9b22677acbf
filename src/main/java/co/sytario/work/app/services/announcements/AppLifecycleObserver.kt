/*
 * Fetches announcements and the PactSafe required collection each time the observed lifecycle
 * reaches ON_START.
 */
package co.sytario.work.app.services.announcements

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import co.sytario.work.app.services.Services

class AppLifecycleObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        // A missing coordinator, missing credentials or an empty token skips both fetches.
        if (authToken != null && authToken.isNotEmpty()) {
            Services.apiAnnouncementService.getAnnouncements()
            Services.pactSafeService.getPactSafeRequiredCollection()
        }
    }
}
