package co.sytario.work.app.services.devicereg

/**
 * Tag on every registration request, so a new registration can cancel the queued ones.
 */
internal const val DEVICE_REG_TAG = "DeviceRegWorker"
