/*
 * Holds the config screen's state as a ViewModel. provideInteractor logs each event and builds the
 * interactor with the shared remote config service. resultToState folds each result into the
 * previous state to get the next one.
 */
package co.sytario.work.app.views.startup.config

import co.sytario.work.app.services.Services
import co.sytario.work.app.views.startup.models.ConfigOverrideEvent
import co.sytario.work.app.views.startup.models.ConfigOverrideResult
import co.sytario.work.app.views.startup.models.ConfigOverrideState
import co.sytario.work.app.views.startup.models.UpdateConfigState
import co.sytario.work.app.views.startup.models.logEvent

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

class ConfigOverridePresenter : MVIViewModel<ConfigOverrideEvent, ConfigOverrideResult, ConfigOverrideState>() {

    init {
        // Logs a single view event per presenter instance; when eventHandler is null, nothing is
        // logged.
        Services.eventHandler?.logObfuscatedEvent("Config_View")
    }

    override fun provideInteractor(events: Observable<ConfigOverrideEvent>): MVIInteractor<ConfigOverrideEvent, ConfigOverrideResult> {
        events.doOnNext { event -> logEvent(event) }.subscribe()
        return ConfigOverrideInteractor(events, Services.remoteConfigService)
    }

    /**
     * The positional copy arguments are the in-progress flag, updateConfigState and the config
     * list. For example, UpdateInProgress uses copy(true), which keeps the earlier
     * updateConfigState and list. LoadingSuccessful sets all three fields.
     */
    override fun resultToState(previousState: ConfigOverrideState, result: ConfigOverrideResult): ConfigOverrideState {
        return when (result) {
            is ConfigOverrideResult.LoadingInProgress -> previousState
            is ConfigOverrideResult.LoadingSuccessful -> previousState.copy(
                false,
                UpdateConfigState.FetchComplete(),
                result.configList)
            is ConfigOverrideResult.UpdateInProgress -> previousState.copy(true)
            is ConfigOverrideResult.UpdateSuccessful -> previousState.copy(false, UpdateConfigState.Success())
            is ConfigOverrideResult.UpdateFailure -> previousState.copy(false, UpdateConfigState.Failure())
        }
    }

}
