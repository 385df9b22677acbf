/*
 * Performs the registration request in the background. doWork reads the three input values, and
 * when both tokens are present it POSTs the push token as pushId with a bearer Authorization
 * header. The service comes from Network.getMpi, which is given the stored base URL and the
 * RegisterDevice interface.
 */
package co.sytario.work.app.services.devicereg

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import co.sytario.work.app.services.Network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal const val DEVICE_REG_TAG = "DeviceRegWorker"

class DeviceRegWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val authToken = inputData.getString(AUTH_TOKEN) ?: ""
        val pushToken = inputData.getString(PUSH_TOKEN) ?: ""
        val baseUrl = inputData.getString(BASE_URL) ?: ""
        try {
            // If either token is empty, the request is skipped and the job ends as success, so
            // WorkManager does not schedule a retry.
            if (authToken.isNotEmpty() && pushToken.isNotEmpty()) {

                val mpi = Network.getMpi(baseUrl, RegisterDevice::class.java, false)

                val body = DeviceRegistrationRequest(pushToken)
                val call = mpi.registerDevice("Bearer $authToken", body)

                val response = call.execute()
                // A non-2xx response asks WorkManager to retry later, and so does any exception
                // thrown while building or executing the call.
                return if (response.isSuccessful) Result.success() else Result.retry()
            }
        } catch (e: Exception) {
            return Result.retry()
        }
        return Result.success()
    }

    interface RegisterDevice {

        @POST("v1/deviceregistration")
        fun registerDevice(@Header("Authorization") authorizationToken: String,
                           @Body deviceRegistrationRequest: DeviceRegistrationRequest) : Call<Void>

    }

    data class DeviceRegistrationRequest(val pushId: String)

}
