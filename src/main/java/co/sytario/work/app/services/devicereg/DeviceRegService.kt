/*
 * Queues a background job that registers a push token: registerDevice first cancels any queued
 * jobs under the shared tag, then enqueues one DeviceRegWorker. The job carries the push token,
 * the current auth token and a base URL read from RemoteConfig.
 */
package co.sytario.work.app.services.devicereg

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.startup.RemoteConfig

/**
 * These are the input-data keys, and DeviceRegWorker reads the values back under the same names.
 */
internal const val AUTH_TOKEN = "authToken"

internal const val PUSH_TOKEN = "pushToken"

internal const val BASE_URL = "baseUrl"

class DeviceRegService : IDeviceRegService {

    override fun registerDevice(pushToken : String) {

        // Cancel any previous device reg requests.
        WorkManager.getInstance().cancelAllWorkByTag(DEVICE_REG_TAG)

        val uploadWorkRequest = OneTimeWorkRequest.Builder(DeviceRegWorker::class.java)
            .addTag(DEVICE_REG_TAG)
            .setInputData(createInputData(pushToken))
            .build()
        WorkManager.getInstance().enqueue(uploadWorkRequest)
    }

    private fun createInputData(pushToken: String) : Data {
        // The auth token may be null here, and the worker then treats it as empty, so no request
        // is sent and the job still ends as success.
        val authToken = Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        return Data.Builder()
            .putString(AUTH_TOKEN, authToken)
            .putString(PUSH_TOKEN, pushToken)
            .putString(BASE_URL, RemoteConfig.getString("s_mpi_url"))
            .build()
    }
}
