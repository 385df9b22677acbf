/*
 * Holds a connectivity flag for the whole process, and the BehaviorSubject replays the latest
 * value to new subscribers.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object ConnectivityCoordinator
    : IConnectivityCoordinator
{
    private val connectivityStream = BehaviorSubject.create<Boolean>()

    override fun connectivityStream(): Observable<Boolean> {
        // Each subscriber skips repeats, so true, true, false arrives as true, false.
        return connectivityStream.distinctUntilChanged()
    }

    override fun updateConnectivity(isActive: Boolean) {
        connectivityStream.onNext(isActive)
    }
}
