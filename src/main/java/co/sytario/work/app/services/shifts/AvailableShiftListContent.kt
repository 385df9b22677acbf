/*
 * Holds what an available-shift list screen needs: filter locations, shifts and the worker's
 * networks.
 */
package co.sytario.work.app.services.shifts

import co.sytario.work.app.services.account.Network
import co.sytario.work.app.services.account.NetworkType

data class AvailableShiftListContent(
    val filterLocations: List<FilterLocation>?,
    val shifts: List<AvailableShift>?,
    val networks: List<Network>
) {
    /**
     * Returns true only when every network is PRIVATE, and an empty network list also yields true
     * because all() holds on nothing.
     */
    fun isPrivateOnly(): Boolean {
        return networks.all { it.networkType == NetworkType.PRIVATE }
    }
}
