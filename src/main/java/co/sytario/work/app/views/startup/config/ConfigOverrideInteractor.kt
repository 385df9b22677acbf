/*
 * Produces ConfigOverrideResult values from two sources: save-tap events and the remote config
 * service's result stream. The init block subscribes to the service results before calling
 * getCache, so results from the cache request reach pushResult. A save tap starts
 * updateRemoteConfig and returns UpdateInProgress at once; the success or failure arrives later
 * through the service stream.
 */
package co.sytario.work.app.views.startup.config

import co.sytario.work.app.extensions.merge
import co.sytario.work.app.services.startup.RemoteConfigService
import co.sytario.work.app.services.startup.RemoteConfigService.RemoteConfigResult
import co.sytario.work.app.views.startup.models.ConfigOverrideEvent
import co.sytario.work.app.views.startup.models.ConfigOverrideResult

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.architecture.MVIInteractor

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

class ConfigOverrideInteractor(
    events: Observable<ConfigOverrideEvent>,
    val remoteConfigService: RemoteConfigService
) : MVIInteractor<ConfigOverrideEvent, ConfigOverrideResult>(events) {

    init {
        // Results are moved to the main thread before pushResult, since they end up driving view
        // rendering.
        remoteConfigService.remoteConfigResults()
            .compose(RemoteConfigTransformer())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { newResult ->
                pushResult(newResult)
            }
            .disposeWith(disposables)

        // Called only after the subscription above exists, so its results are not missed.
        remoteConfigService.getCache()

        connect()
    }

    override fun eventToResult(event: ConfigOverrideEvent): ConfigOverrideResult {
        return when (event) {
            is ConfigOverrideEvent.SaveConfigTap -> {
                // The update result is not awaited here; it comes back through
                // remoteConfigResults.
                remoteConfigService.updateRemoteConfig(event.configList)
                ConfigOverrideResult.UpdateInProgress()
            }
        }
    }

    private class RemoteConfigTransformer: ObservableTransformer<RemoteConfigResult, ConfigOverrideResult> {
        override fun apply(upstream: Observable<RemoteConfigResult>): ObservableSource<ConfigOverrideResult> {
            // publish shares one upstream subscription among the three ofType branches. A
            // RemoteConfigResult of any other type matches none of them and is dropped.
            return upstream.publish { sharedRemoteConfigResult ->
                merge(
                    sharedRemoteConfigResult.ofType(RemoteConfigResult.UpdateSuccess::class.java).map { ConfigOverrideResult.UpdateSuccessful() },
                    sharedRemoteConfigResult.ofType(RemoteConfigResult.UpdateFailure::class.java).map { ConfigOverrideResult.UpdateFailure() },
                    sharedRemoteConfigResult.ofType(RemoteConfigResult.FetchedConfigList::class.java).map { ConfigOverrideResult.LoadingSuccessful(it.configList) }
                )
            }

        }
    }
}
