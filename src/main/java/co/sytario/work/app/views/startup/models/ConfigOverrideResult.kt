/*
 * Models the results of loading the config list, where success carries the pairs, and of saving an
 * update, which reports progress, success or failure.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIResult

sealed class ConfigOverrideResult : MVIResult() {
    class LoadingInProgress : ConfigOverrideResult()
    class LoadingSuccessful(
        val configList: List<Pair<String, String>>
    ) : ConfigOverrideResult()

    class UpdateInProgress : ConfigOverrideResult()
    class UpdateSuccessful : ConfigOverrideResult()
    class UpdateFailure : ConfigOverrideResult()
}
