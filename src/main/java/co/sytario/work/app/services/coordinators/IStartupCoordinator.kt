/*
 * Contract for passing an activity result to its observers.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable

interface IStartupCoordinator
{
    fun setResult(activityResult: ActivityResult)

    fun activityResults(): Observable<ActivityResult>
}
