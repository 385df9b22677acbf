package co.sytario.work.app.services.devicereg

/**
 * Input keys shared by DeviceRegService and DeviceRegWorker; both sides must use the same names.
 */
internal const val AUTH_TOKEN = "authToken"

internal const val PUSH_TOKEN = "pushToken"

internal const val BASE_URL = "baseUrl"
