/*
 * Compares the running app's version with two remote-config thresholds and publishes the verdict
 * on a BehaviorSubject, so late subscribers still get the latest one. A requirement passed to the
 * constructor skips the comparison.
 */
package co.sytario.work.app.services.startup

import android.util.Log
import co.sytario.work.app.BuildConfig

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class ForceUpdateService(private val knownRequirement: ForceUpdateRequirement? = null) {

    /**
     * Remote config keys holding the minimum versions for the soft and hard update prompts.
     */
    private val FORCE_UPGRADE_SOFT_VERSION = "a_forceUpgrade_softVersion"
    private val FORCE_UPGRADE_HARD_VERSION = "a_forceUpgrade_hardVersion"

    private val forceUpdateResults = BehaviorSubject.create<ForceUpdateRequirement>()
    fun forceUpdateResults(): Observable<ForceUpdateRequirement> {
        return forceUpdateResults
    }

    fun isForceUpdateRequired() {
        // A requirement given up front (a server's update notice) is emitted without reading the
        // config.
        knownRequirement?.let { return forceUpdateResults.onNext(it) }
        val softVersion = RemoteConfig.getString(FORCE_UPGRADE_SOFT_VERSION)
        val hardVersion = RemoteConfig.getString(FORCE_UPGRADE_HARD_VERSION)
        try {
            // Only the part before the first hyphen is compared, e.g. "2.3.1-debug" becomes
            // "2.3.1".
            val currentVersion = Version(BuildConfig.VERSION_NAME.split("-").first())
            // The hard threshold is checked first, so a version below both thresholds yields
            // HardForce, never SoftForce.
            if (currentVersion.compareTo(Version(hardVersion)) == LESS_THAN) {
                forceUpdateResults.onNext(ForceUpdateRequirement.HardForce())
            } else if (currentVersion.compareTo(Version(softVersion)) == LESS_THAN) {
                forceUpdateResults.onNext(ForceUpdateRequirement.SoftForce())
            } else {
                forceUpdateResults.onNext(ForceUpdateRequirement.None())
            }
        } catch (e: Exception) {
            Log.d("Force update failure", e.message)
            forceUpdateResults.onNext(ForceUpdateRequirement.None())
        }
    }

    sealed class ForceUpdateRequirement {
        class HardForce : ForceUpdateRequirement()
        class SoftForce : ForceUpdateRequirement()
        class None : ForceUpdateRequirement()
    }
}
