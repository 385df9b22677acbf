/*
 * Fetches configuration from Firebase Remote Config, merges it into the shared RemoteConfig store
 * and reports each outcome as an event on a stream. Callers observe remoteConfigResults and
 * trigger fetchFirebaseConfigFromRemote, getCache or updateRemoteConfig. The fetch answers
 * asynchronously and the other two answer immediately, each by pushing a RemoteConfigResult. A
 * successful fetch is activated before caching, so the stored list holds the newly fetched values.
 */
package co.sytario.work.app.services.startup

import android.content.Context
import co.sytario.work.app.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class RemoteConfigService(private val context: Context) {

    /**
     * A BehaviorSubject replays the latest result to each new subscriber, so a subscriber that
     * arrives after a fetch completes still sees its outcome.
     */
    private val remoteConfigResults: BehaviorSubject<RemoteConfigResult> = BehaviorSubject.create()

    sealed class RemoteConfigResult {
        class FetchSuccess : RemoteConfigResult()
        class FetchFailure : RemoteConfigResult()

        class UpdateSuccess : RemoteConfigResult()
        class UpdateFailure : RemoteConfigResult()

        class FetchedConfigList(val configList: List<Pair<String, String>>): RemoteConfigResult()
    }

    fun remoteConfigResults(): Observable<RemoteConfigResult> {
        return remoteConfigResults
    }

    fun fetchFirebaseConfigFromRemote() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // 0, so each fetch asks for fresh values instead of a cached copy.
        val cacheExpiration: Long = 0

        firebaseRemoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        // The cache is refreshed and FetchSuccess is sent whenever activation
                        // completes, without checking whether activation itself succeeded.
                        firebaseRemoteConfig.activate().addOnCompleteListener {
                            cacheConfig(firebaseRemoteConfig)
                            remoteConfigResults.onNext(RemoteConfigResult.FetchSuccess())
                        }
                    } else {
                        remoteConfigResults.onNext(RemoteConfigResult.FetchFailure())
                    }
                }
            })
    }

    private fun cacheConfig(firebaseRemoteConfig: FirebaseRemoteConfig) {
        val configList = RemoteConfig.getDefaults(context) // local defaults
        val newList = RemoteConfig.getRemoteConfigList(configList, firebaseRemoteConfig) // check to see if remote has values and replace them
        RemoteConfig.set(newList)
    }

    fun getCache() {
        // Emits the list RemoteConfig holds at this moment. It is empty if no fetch, setDefaults
        // or set has run yet.
        remoteConfigResults.onNext(RemoteConfigResult.FetchedConfigList(RemoteConfig.get()))
    }

    fun updateRemoteConfig(configList: List<Pair<String,String>>){
        // Replaces the stored list without merging it with the defaults, then always reports
        // UpdateSuccess.
        RemoteConfig.set(configList)
        remoteConfigResults.onNext(RemoteConfigResult.UpdateSuccess())
    }
}
