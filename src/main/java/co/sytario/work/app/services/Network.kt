/*
 * Builds the app's shared HTTP stack: an OkHttp client whose interceptors add device and app
 * headers, log full bodies, report 401s from the MPI host and, optionally, publish each successful
 * body as global values. A single Moshi instance serves every Retrofit built here. The lazy
 * retrofit reads its base URL from RemoteConfig on first access, so remote config must be ready by
 * then. getMpi instead builds a new client and Retrofit for any URL on each call.
 */
package co.sytario.work.app.services

import android.accounts.NetworkErrorException
import android.os.Build
import android.os.Bundle
import android.util.ArrayMap
import co.sytario.work.app.BuildConfig
import co.sytario.work.app.services.adapters.ISO8601DateAdapter
import co.sytario.work.app.services.coordinators.global.GlobalResponse
import co.sytario.work.app.services.startup.RemoteConfig
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

const val NETWORK_TIMEOUT_MS: Long = 7000
const val THIRTY_SECOND_TIMEOUT_MS: Long = 30000

object Network {
    /**
     * Built with includeGlobals true, so every call made through retrofit passes through
     * GlobalInterceptor.
     */
    private val okHttpClient = getClient(true)

    /**
     * Kotlin reflection adapters plus the ISO 8601 date adapter, shared by retrofit and by each
     * getMpi result.
     */
    private val moshi = run {
        Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .add(ISO8601DateAdapter())
        .build()
    }

    val retrofit: Retrofit by lazy {
        run {
            // Read once, when retrofit is first used; later changes to this remote value do not
            // affect the cached instance.
            val baseUrl = RemoteConfig.getString("s_mpi_url")
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        }
    }

    fun getHeadersMap(): Map<String, String> {
        // Only the build type named exactly "release" gets the first name; every other build type
        // gets the test name.
        val appName = if(BuildConfig.BUILD_TYPE == "release") {
            "SnagWork"
        } else {
            "SnagWorkTest"
        }
        return run {
            ArrayMap<String, String>().apply {
                put("Operating-System-Name", "Android")
                put("Application-Name", appName)
                // Keeps the text before the first dash, e.g. "2.3.1-beta" gives "2.3.1"; a name
                // without a dash is sent whole.
                put("Application-Version", BuildConfig.VERSION_NAME.split("-").first())
                put("Operating-System-Version", Build.VERSION.SDK_INT.toString())
                put("Device-Manufacturer", Build.MANUFACTURER)
                put("Device-Model", Build.MODEL)
                // Fetched on every call, and so on every request that goes through addHeaders.
                put("Application-Instance-Id", FirebaseInstanceId.getInstance().id)
                put("Accept-Language", Locale.getDefault().toString())
            }
        }
    }

    /**
     * addHeader appends, so a header the request already carries is sent twice rather than
     * replaced.
     */
    private fun addHeaders(chain: Interceptor.Chain) = with(chain.request().newBuilder()) {
        getHeadersMap().forEach { (key, value) ->
            addHeader(key, value)
        }
        try {
            chain.proceed(this.build())
        } catch (e: Exception) {
            // Any failure further down the chain, including from the later interceptors, is
            // rethrown here with the request URL in its message.
            throw NetworkErrorException("Exception encountered at endpoint ${chain.request().url()}", e)
        }
    }

    // includeGlobals adds the interceptor that publishes global values from the responses
    private fun getClient(includeGlobals: Boolean): OkHttpClient {
        val client = OkHttpClient.Builder()
                .connectTimeout(7, TimeUnit.SECONDS)
                .readTimeout(7, TimeUnit.SECONDS)
                .addInterceptor { chain -> addHeaders(chain) }
                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .addInterceptor(AuthenticationInterceptor())
        // Added last, so it sits closest to the network and swaps in its rebuilt body before
        // logging and addHeaders see the response.
        if(includeGlobals) client.addInterceptor(GlobalInterceptor())
        return client.build()
    }

    // This is deliberately very generic! It can go to any URL.
    fun <T> getMpi(baseUrl: String, service: Class<T>, includeGlobals: Boolean = true): T {
        // Unlike retrofit, no RxJava2 call adapter is added, so service methods are limited to
        // Retrofit's default return types.
        return with(Retrofit.Builder()) {
            baseUrl(baseUrl)
            client(getClient(includeGlobals))
            addConverterFactory(MoshiConverterFactory.create(moshi))
            build()
        }.create(service)
    }

    // Publishes the global values of successful responses and logs failed responses
    class GlobalInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            // string() reads the body to its end and closes it; the body cannot be read a second
            // time, which is why a fresh body is built below.
            val bodyString = response.body()?.string()
            val mediaType = response.body()?.contentType()
            try {
                if(response.isSuccessful) {
                    response.body()?.let {
                        // The whole body is parsed into GlobalResponse; a parse error is caught
                        // below and rethrown as NetworkErrorException.
                        val globalResponse = Gson().fromJson(bodyString, GlobalResponse::class.java)
                        Services.globalCoordinator?.publishToGlobalStream(globalResponse)
                    }
                } else {
                    // Log network errors
                    try {
                        // If logging itself throws, a separate EventLoggingError event is
                        // recorded, so the request does not fail for this reason.
                        logEvent(response.code(), response.request().url().toString())
                    } catch (e: Exception) {
                        val bundle = Bundle().apply { putString("NetworkFailure", "Could not log network failure event") }
                        Services.eventHandler?.logEvent("EventLoggingError", bundle)
                    }
                }
            } catch (e: Exception) {
                throw NetworkErrorException("Exception encountered handling global values at endpoint ${chain.request().url()}", e)
            }
            with(response.newBuilder()) {
                // Rebuilt from the saved text and the original media type so that later readers of
                // the response can still read the body.
                val newResponseBody = ResponseBody.create(mediaType, bodyString)
                return body(newResponseBody).build()
            }

        }
    }

    class AuthenticationInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
                .also { response ->
                    val host = chain.request().url().host()
                    val baseUrl = RemoteConfig.getString("s_mpi_url")
                    if(host != null && baseUrl.contains(host)) {
                        // A 401 from the MPI host is passed on to the authentication coordinator.
                        val responseCode = response.code()
                        if(responseCode == 401) { // not authorized. meaning needs to get auth.
                            Services.authenticationCoordinator?.publishUnauthorizedResponse()
                        }
                    }
                }
    }

    /**
     * Does nothing when Services.eventHandler is null.
     */
    fun logEvent(code: Int, attemptedUrl: String) {
        val bundle = Bundle().apply {
            putInt("responseCode", code)
            putString("requestUrl", attemptedUrl)
        }
        Services.eventHandler?.logEvent("NetworkFailure", bundle)
    }
}
