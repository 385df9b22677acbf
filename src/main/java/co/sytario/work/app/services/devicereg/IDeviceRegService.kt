/*
 * Contract for handing a push token off for device registration.
 */
package co.sytario.work.app.services.devicereg

interface IDeviceRegService {

    fun registerDevice(pushToken : String)
}
