/*
 * Defines the config override screen's one event, a save tap carrying the string pairs.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIEvent

sealed class ConfigOverrideEvent : MVIEvent() {

    data class SaveConfigTap(
        val configList: List<Pair<String, String>>
    ) : ConfigOverrideEvent()
}
