/*
 * Relays activity results across the process. The BehaviorSubject replays the latest result, so a
 * subscriber arriving after setResult still receives it.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object StartupCoordinator
    : IStartupCoordinator
{
    val activityResults = BehaviorSubject.create<ActivityResult>()

    override fun activityResults(): Observable<ActivityResult> {
        return activityResults
    }

    override fun setResult(activityResult: ActivityResult) {
        activityResults.onNext(activityResult)
    }
}
