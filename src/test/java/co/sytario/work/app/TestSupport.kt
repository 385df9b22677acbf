package co.sytario.work.app

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.startup.RemoteConfig
import com.google.gson.JsonParser
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.BackendState
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** The stand-in backend (stubs/backend) with its sample data, on the port the app's config names. */
class Backend : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        startProviders()
        RemoteConfig.setDefaults(RuntimeEnvironment.getApplication())
        server = BackendServer(File("stubs/backend/sample-data.json"), URI(RemoteConfig.getString(RemoteConfig.MPI_URL)).port)
        server.start()
    }

    override fun after() = server.stop()

    /** Reads or changes the stand-in's state between its answers. */
    fun <T> state(use: BackendState.() -> T): T = synchronized(server.state) { server.state.use() }

    /** Signs in through the backend and stores the sign-in as the app does after a login. */
    fun signIn(email: String = "alex@example.com", password: String = "shifts123") {
        val connection = URL(RemoteConfig.getString(RemoteConfig.MPI_URL) + "v1/authentication/login").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("$email:$password".toByteArray(), Base64.NO_WRAP))
        val content = JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject["content"].asJsonObject
        Services.authenticationCoordinator!!.setUserDetailsOnDisk(
            content["profile"].asJsonObject["workUserId"].asString, content["token"].asString)
    }
}

private var providersStarted = false

/**
 * Android starts the manifest's content providers (Firebase, WorkManager, process lifecycle) with
 * the app; Robolectric doesn't, so they are started here, once a process like Android does.
 */
@Suppress("UNCHECKED_CAST")
fun startProviders() {
    if (providersStarted) return
    providersStarted = true
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
}

/** Runs the main looper for [millis] ms, so answers still on their way arrive. */
fun pause(millis: Long) = (System.currentTimeMillis() + millis).let { end -> waitUntil { System.currentTimeMillis() > end } }

/** Runs the main looper until [condition] holds (background calls to the backend finish meanwhile). */
fun waitUntil(timeoutMillis: Long = 30000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
