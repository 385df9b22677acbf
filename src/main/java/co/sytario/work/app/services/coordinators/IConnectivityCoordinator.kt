/*
 * Contract for publishing a connectivity flag and observing its changes.
 */
package co.sytario.work.app.services.coordinators

import io.reactivex.Observable

interface IConnectivityCoordinator
{
    fun connectivityStream(): Observable<Boolean>

    fun updateConnectivity(isActive: Boolean)
}
